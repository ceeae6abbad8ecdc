/*
 * Feeds two-second sine waves into SoundLevel.Meter and checks its A-weighted level against the
 * sine's RMS, the weighting at 100 Hz and 2.5 kHz, a calibration offset, and clipping.
 */
package com.rentania.upspm.core.sound

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class SoundLevelTest {
    /** Two seconds of a sine at [hz] with the given RMS, measured at 48 kHz. */
    private fun measure(hz: Double, rms: Double, offsetDb: Double = 0.0): SoundLevel.Result {
        val sr = 48000
        val meter = SoundLevel.Meter(sr, offsetDb)
        // The peak is RMS x √2, rounded and clamped to the 16-bit range.
        val samples = ShortArray(2 * sr) { (rms * sqrt(2.0) * sin(2 * PI * hz * it / sr)).roundToInt().coerceIn(-32768, 32767).toShort() }
        meter.feed(samples, samples.size)
        return meter.result()!!
    }

    @Test
    fun aWeightedLevelsFollowTheMicReferenceTheCurveAndTheCalibration() {
        assertEquals(90.0, measure(1000.0, 2500.0).dbA, 0.1)
        // A-weighting: -19.1 dB at 100 Hz, +1.2 dB at 2.5 kHz.
        assertEquals(90.0 - 19.1, measure(100.0, 2500.0).dbA, 0.3)
        assertEquals(90.0 + 1.3, measure(2500.0, 2500.0).dbA, 0.3)
        // Half the RMS is 20 log10 2 ≈ 6 dB lower.
        assertEquals(84.0, measure(1000.0, 2500.0 / 2).dbA, 0.1)
        assertEquals(93.0, measure(1000.0, 2500.0, offsetDb = 3.0).dbA, 0.1)
        assertFalse(measure(1000.0, 2500.0).clipped)
        // An RMS of 30000 needs a peak of 42426, past 32767, so samples clamp and the result is
        // marked clipped.
        assertTrue(measure(1000.0, 30000.0).clipped)
    }
}
