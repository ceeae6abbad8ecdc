/*
 * Key function that maps any argument to null, giving no key.
 */
package com.rentania.upspm.ui.tabs

private object TestingNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
