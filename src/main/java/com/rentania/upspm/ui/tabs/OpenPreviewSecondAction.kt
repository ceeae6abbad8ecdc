/*
 * Makes the same openPreview call as OpenPreviewAction, in a separate function class.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class OpenPreviewSecondAction(private val viewModel: AppViewModel) : () -> Unit { override fun invoke() = viewModel.openPreview() }
