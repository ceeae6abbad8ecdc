/*
 * Exposes the view model's refreshDelivered call as a no-argument function value.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class RefreshDeliveredAction(private val viewModel: AppViewModel) : () -> Unit { override fun invoke() = viewModel.refreshDelivered() }
