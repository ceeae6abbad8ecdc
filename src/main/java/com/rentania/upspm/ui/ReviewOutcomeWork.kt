package com.rentania.upspm.ui

import com.rentania.upspm.data.ReportReviewer
import java.io.File

/** Run the report reviewer on a generated .docx. */
internal class ReviewOutcomeWork(
    private val viewModel: AppViewModel,
    private val id: String,
    private val docx: File,
) {
    /**
     * Nothing is caught here; reviewer failures reach the caller.
     */
    suspend operator fun invoke(): ReportReviewer.Outcome = viewModel.reportReviewer.review(id, docx)
}
