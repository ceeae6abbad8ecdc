/*
 * Wraps the view model's openMove call as a no-argument function value.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class OpenMoveAction(private val viewModel: AppViewModel) : () -> Unit { override fun invoke() = viewModel.openMove() }
