/*
 * Wraps AppViewModel.undoReorder as a plain () -> Unit callback.
 */
package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

internal class UndoReorderAction(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() = receiver.undoReorder()
}
