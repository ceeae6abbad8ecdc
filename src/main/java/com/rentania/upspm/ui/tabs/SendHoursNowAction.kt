/*
 * Exposes the view model's sendHoursNow call as a no-argument function value.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class SendHoursNowAction(private val viewModel: AppViewModel) : () -> Unit { override fun invoke() = viewModel.sendHoursNow() }
