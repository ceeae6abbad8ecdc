package com.rentania.upspm.core.visit

class Narrative {

    /**
     * Only the first five fields are required; the others default to empty text or lists, and
     * jobType to PM.
     */
    data class Draft(
        val inspection: String,
        val measurements: String,
        val batteries: String,
        val checklist: String,
        val facts: List<String>,
        val outlook: String = "",
        val recommendations: String = "",
        val actionRequired: String = "",
        val events: String = "",
        val jobType: JobType = JobType.PM,
        val spanNote: String = "",
        val spanWords: String = "",
        val resolvedBatteryItems: List<String> = emptyList(),
        val withheld: List<String> = emptyList(),
        val checklistItems: List<String> = emptyList(),
    )
}
