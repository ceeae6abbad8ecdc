package com.rentania.upspm.ui.tabs

import androidx.compose.runtime.DisposableEffectResult
import com.rentania.upspm.ui.AppViewModel

/** Mark the Batteries tab closed when the effect is disposed. */
internal class BatteriesTabDisposable(private val vm: AppViewModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, reporting the Batteries tab closed.
     */
    override fun dispose() = vm.setBatteriesTabOpen(false)
}
