package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A person to reach at the site. */
@Serializable
data class Contact(
    val name: String = "",
    val phone: String = "",
    val cell: String = "",
    val email: String = "",
)
