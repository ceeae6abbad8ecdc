/*
 * Shared card callback that ignores its summary and always returns null.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.data.VisitSummary

internal object FolderCardLambda : Function1<VisitSummary, Nothing?> {
    override fun invoke(v: VisitSummary): Nothing? = null
}
