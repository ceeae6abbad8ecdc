package com.rentania.upspm.ui.tabs

import com.rentania.upspm.ui.AppViewModel

/**
 * Lets listSavedIbex be passed where a plain () -> Unit is expected.
 */
private class ListSavedIbexAction(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() = receiver.listSavedIbex()
}
