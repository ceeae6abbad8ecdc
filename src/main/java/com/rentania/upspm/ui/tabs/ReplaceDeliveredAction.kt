/*
 * Exposes the view model's replaceDelivered call as a no-argument function value.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class ReplaceDeliveredAction(private val viewModel: AppViewModel) : () -> Unit { override fun invoke() = viewModel.replaceDelivered() }
