package com.rentania.upspm.ui.tabs

/** How a status note looks. */
internal enum class HoursTone { SAVED, SENT, CHANGED, PROBLEM, NOTE }
