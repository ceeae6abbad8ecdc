/*
 * Measures a sound of known level through the microphone and stores the gap as a per-source offset
 * in AppSettings. The meter runs uncalibrated, with a zero offset. On success the offset is the
 * entered reference minus the measured dB(A). The measure action, the stop action and the
 * disposable effect share the meter holder, and the on-screen text is re-read from settings after
 * each save or clear.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale

import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.ui.ButtonKind
import com.rentania.upspm.ui.NumberField
import com.rentania.upspm.ui.OhmeeButton
import com.rentania.upspm.util.SoundMeter

/**
 * Calibrates the sound meter: the microphone measures a sound of known level (a calibrator's
 * tone, or a sound a trusted meter reads), and the difference is kept in [settings] as the
 * offset for this capture path.
 */
@Composable
fun SoundMeterCalibration(settings: AppSettings) {
    val context = LocalContext.current
    // The calibration is stored and read per capture source, so remember the source once for the
    // whole screen.
    val source = remember { SoundMeter.micSource(context) }
    // Holds only what settings returned, and is read again after each change, so the text shows
    // the stored offset.
    var cal by remember { mutableStateOf(settings.soundCalibration(source)) }
    var reference by remember { mutableStateOf<Double?>(null) }
    // The running meter sits in state so the stop button and the disposable effect can reach it;
    // it is null whenever nothing is measuring.
    val meter = remember { mutableStateOf<SoundMeter?>(null) }
    val state = remember { mutableStateOf<MeterState>(MeterState.Idle) }
    // Keyed on Unit, the effect is set up once per entry into composition.
    DisposableEffect(Unit) { SoundMeterCalibrationDisposable(meter) }
    val measure = rememberMicStart(state) {
        // With no reference level there is nothing to subtract from, so nothing starts.
        val ref = reference ?: return@rememberMicStart
        // The measuring state starts with no live value before the first callback lands.
        state.value = MeterState.Measuring(null, 0.0)
        // Measured uncalibrated, so the offset is the whole difference.
        meter.value = SoundMeter(0.0, source).also { m ->
            m.start({ live, at -> state.value = MeterState.Measuring(live, at) }) { r ->
                meter.value = null
                // A null result ends in Failed and a clipped one in Clipped; neither saves an
                // offset.
                state.value = when {
                    r == null -> MeterState.Failed
                    r.clipped -> MeterState.Clipped
                    else -> MeterState.Idle.also {
                        // With a reference of 94.0 and a measured 91.5 dB(A), the stored offset is
                        // +2.5.
                        settings.saveSoundCalibration(source, ref - r.dbA)
                        cal = settings.soundCalibration(source)
                    }
                }
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The format "%+.1f" under Locale.US always prints a sign and a dot, so an offset of 2.5
        // shows as "+2.5".
        Text(
            if (cal.calibrated) "Calibrated: readings are corrected by ${"%+.1f".format(Locale.US, cal.offsetDb)} dB."
            else "Not calibrated: readings are the microphone's nominal level."
        )
        NumberField("Reference level, dB(A)", reference, { reference = it }, decimals = 1)
        // Stop cancels any running meter and clears the holder so a new measurement can start.
        MeterRow(state, "Measure the reference", { if (reference != null) measure() }) { meter.value?.cancel(); meter.value = null }
        if (cal.calibrated) {
            OhmeeButton("Clear calibration", {
                settings.clearSoundCalibration()
                // Re-read for this source so the text and the button follow what settings now
                // holds.
                cal = settings.soundCalibration(source)
            }, kind = ButtonKind.Quiet)
        }
    }
}
