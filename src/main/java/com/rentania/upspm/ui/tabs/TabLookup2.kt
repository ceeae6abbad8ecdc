/*
 * Performs the same tabFor lookup as TabLookup1, in a separate function class.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class TabLookup2(private val viewModel: AppViewModel) : (String) -> Int? { override fun invoke(key: String): Int? = viewModel.tabFor(key) }
