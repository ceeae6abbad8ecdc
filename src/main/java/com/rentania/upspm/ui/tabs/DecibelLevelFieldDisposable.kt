/*
 * Cancels the SoundMeter held in the shared state when the effect is disposed; a null state makes
 * disposal do nothing.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.rentania.upspm.util.SoundMeter

class DecibelLevelFieldDisposable(private val meterDelegate: MutableState<SoundMeter?>) : DisposableEffectResult {
    override fun dispose() {
        meterDelegate.value?.cancel()
    }
}
