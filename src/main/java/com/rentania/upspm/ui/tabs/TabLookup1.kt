/*
 * Forwards a string key to the view model's tabFor and returns its nullable result.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class TabLookup1(private val viewModel: AppViewModel) : (String) -> Int? { override fun invoke(key: String): Int? = viewModel.tabFor(key) }
