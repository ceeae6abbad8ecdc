/*
 * Pairs a line of text with a pass or fail flag.
 */
package com.rentania.upspm.ui.tabs

internal data class Check(val text: String, val ok: Boolean)
