/*
 * One serializable issue found by an AI review; severity defaults to amber.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class AiReviewIssue(
    val severity: String = "amber",
    val quote: String = "",
    val problem: String = "",
)
