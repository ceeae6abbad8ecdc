package com.rentania.upspm.ui.tabs

/** How urgent a row is. */
internal enum class Level { URGENT, WARNING, DONE }
