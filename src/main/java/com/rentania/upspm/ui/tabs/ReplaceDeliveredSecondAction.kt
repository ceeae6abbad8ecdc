/*
 * Calls replaceDelivered on the view model, exactly as ReplaceDeliveredAction does.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class ReplaceDeliveredSecondAction(private val viewModel: AppViewModel) : () -> Unit { override fun invoke() = viewModel.replaceDelivered() }
