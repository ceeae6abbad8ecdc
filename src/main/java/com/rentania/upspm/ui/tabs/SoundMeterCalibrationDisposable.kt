/*
 * On disposal, cancels whichever SoundMeter the shared state holds at that moment, not one
 * captured earlier; null is skipped.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.rentania.upspm.util.SoundMeter

class SoundMeterCalibrationDisposable(private val meterDelegate: MutableState<SoundMeter?>) : DisposableEffectResult {
    override fun dispose() {
        meterDelegate.value?.cancel()
    }
}
