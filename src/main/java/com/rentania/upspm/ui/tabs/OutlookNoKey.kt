/*
 * Key function that ignores its argument and always returns null.
 */
package com.rentania.upspm.ui.tabs

private object OutlookNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
