package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** The customer site a unit stands at. */
@Serializable
data class Site(
    val customerName: String = "",
    val address: String = "",
    val city: String = "",
    val state: String = "",
    val zip: String = "",
    val contacts: List<Contact> = emptyList(),
    /** How to get in and to the unit. */
    val accessNotes: String = "",
)
