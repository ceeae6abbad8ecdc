package com.rentania.upspm.ui.tabs

/** A jar number with its label. */
internal data class JarRef(val label: String, val jar: Int)
