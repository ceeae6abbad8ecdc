package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** One line of the Generex check result. [ok] decides the marker in the shared text. */
@Serializable
data class GenerexCheckStep(val ok: Boolean = false, val text: String = "")
