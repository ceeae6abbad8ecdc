/*
 * Callback that takes a string, ignores it, and always returns null.
 */
package com.rentania.upspm.ui.tabs

internal object PreflightBlockCallback : (String) -> Nothing? { override fun invoke(it: String): Nothing? = null }
