/*
 * Calls uploadVisit on the view model, exactly as UploadVisitAction does.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class UploadVisitSecondAction(private val viewModel: AppViewModel) : () -> Unit { override fun invoke() = viewModel.uploadVisit() }
