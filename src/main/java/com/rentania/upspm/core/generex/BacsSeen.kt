/*
 * Serializable data class pairing two integers, shot and read, with a string value.
 */
package com.rentania.upspm.core.generex

import kotlinx.serialization.Serializable

@Serializable
data class BacsSeen(val shot: Int, val read: Int, val value: String)
