/*
 * Calls refreshDelivered on the view model, exactly as RefreshDeliveredAction does.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class RefreshDeliveredSecondAction(private val viewModel: AppViewModel) : () -> Unit { override fun invoke() = viewModel.refreshDelivered() }
