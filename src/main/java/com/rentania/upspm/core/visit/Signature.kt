package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** The customer's sign-off; [imageFile] is the visit-relative signature picture, "" when none. */
@Serializable
data class Signature(
    val name: String = "",
    val title: String = "",
    val imageFile: String = "",
    val signedAt: String = "",
)
