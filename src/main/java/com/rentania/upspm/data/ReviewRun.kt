package com.rentania.upspm.data

/** State of a visit's report review as handled in this process. */
sealed interface ReviewRun {
    /**
     * Set just before the model is called.
     */
    data object Reviewing : ReviewRun

    data object Offline : ReviewRun

    /**
     * Set only through reportOlder.
     */
    data object ReportOlder : ReviewRun
    data object Stale : ReviewRun
    data class Failed(val message: String) : ReviewRun
}
