package com.rentania.upspm.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Unbinds the [AppViewModel]'s web page when the visit editor screen leaves composition.
 */
class UnbindWebPageOnDispose(private val vm: AppViewModel) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change.
     */
    override fun dispose() = vm.unbindWebPage()
}
