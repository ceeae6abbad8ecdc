package com.rentania.upspm.ui.tabs

import com.rentania.upspm.core.visit.AiReviewIssue

/** The states of the AI-review section. */
sealed interface AiReviewView {
    data object Offline : AiReviewView

    /** A review exists but was run on an older report. */
    data object ReportOlder : AiReviewView

    data object Reviewing : AiReviewView

    /** [stale] = the report changed after this check ran. */
    data class Issues(val issues: List<AiReviewIssue>, val by: String, val stale: Boolean = false) : AiReviewView
    /**
     * No issues found; [by] and [stale] mean the same as in [Issues].
     */
    data class Clean(val by: String, val stale: Boolean = false) : AiReviewView
    /**
     * Carries only the message, with no reviewer or stale flag.
     */
    data class Failed(val message: String) : AiReviewView
}
