/*
 * Exposes the view model's uploadVisit call as a no-argument function value.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class UploadVisitAction(private val viewModel: AppViewModel) : () -> Unit { override fun invoke() = viewModel.uploadVisit() }
