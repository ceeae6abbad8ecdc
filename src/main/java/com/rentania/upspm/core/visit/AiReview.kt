package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** AI-review receipt: the model, when it ran, the hash of the reviewed report and the issues found. */
@Serializable
data class AiReview(
    val model: String = "",
    val at: String = "",
    val reportHash: String = "",
    val issues: List<AiReviewIssue> = emptyList(),
)
