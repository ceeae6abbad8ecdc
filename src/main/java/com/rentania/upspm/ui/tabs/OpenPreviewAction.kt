/*
 * Exposes the view model's openPreview call as a no-argument function value.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class OpenPreviewAction(private val viewModel: AppViewModel) : () -> Unit { override fun invoke() = viewModel.openPreview() }
