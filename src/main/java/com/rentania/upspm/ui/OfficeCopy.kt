package com.rentania.upspm.ui

/** The four states of the office line. */
enum class OfficeCopy {
    /**
     * Adding a state needs a branch in both exhaustive whens.
     */
    LATEST,
    SENDING,
    WAITING_FOR_SIGNAL,
    NOT_SENT,
}
