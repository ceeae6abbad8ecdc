package com.rentania.upspm.ui

// Prefixes and messages for reports that are not saved on this tablet.
const val FILED = "filed:"
const val ELSEWHERE = "elsewhere:"
const val NOT_SAVED_YET = "Not saved on this tablet yet: it downloads next time there is signal."
/**
 * Message for the FILED prefix. The next one goes with ELSEWHERE.
 */
const val FILED_NEEDS_SIGNAL = "The report sent to App Temp is not saved on this tablet. Open it again when there is signal."
const val ELSEWHERE_NEEDS_SIGNAL = "The report generated on the other tablet is not saved on this one. Open it again when there is signal."
