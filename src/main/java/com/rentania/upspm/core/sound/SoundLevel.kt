package com.rentania.upspm.core.sound

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Room noise in dB(A) from 16-bit microphone samples: an A-weighting filter, the mean-square
 * level over the measurement and over 100 ms blocks, and the calibration offset.
 *
 * Uncalibrated, full scale is placed where a phone microphone is specified to sit: a 90 dB SPL
 * tone at 1 kHz gives an RMS of 2500 of 32768. A calibration adds its offset on top.
 */
object SoundLevel {

    /** dB SPL of a full-scale RMS: 90 dB less the level of RMS 2500 in 32768. */
    private val FULL_SCALE_DB = 90.0 - 20 * log10(2500.0 / 32768.0)

    /** The capture path; [key] is how settings store it. */
    enum class MicSource(val key: String) {
        VOICE_RECOGNITION("voice_recognition"),
        UNPROCESSED("unprocessed"),
    }

    /** The offset added to the level, and whether it was set against a reference. */
    data class Calibration(val offsetDb: Double, val calibrated: Boolean)

    /** A finished measurement: the level over its whole time, and whether the input clipped. */
    data class Result(val dbA: Double, val clipped: Boolean)

    /**
     * The calibration for [source]: the saved [currentOffset] when [calibrated] and made on this
     * source ([storedClipTag] is the source key it was saved with; null for one saved before
     * sources were recorded, taken as this one), else 0 dB uncalibrated.
     */
    fun calibration(
        source: MicSource,
        currentOffset: Double?,
        calibrated: Boolean,
        storedClipTag: String?,
    ): Calibration =
        if (calibrated && currentOffset != null && (storedClipTag == null || storedClipTag == source.key))
            Calibration(currentOffset, true)
        else Calibration(0.0, false)

    /** dB(A) of a mean square of samples scaled to ±1. */
    private fun level(meanSquare: Double, offsetDb: Double): Double =
        10 * log10(meanSquare.coerceAtLeast(1e-20)) + FULL_SCALE_DB + offsetDb

    /**
     * One measurement at [sampleRate]. The first half second only settles the filter; after it,
     * [blockDbA] follows each 100 ms block and [seconds] counts the time measured.
     */
    class Meter(private val sampleRate: Int, private val offsetDb: Double) {
        private val filter = AWeighting(sampleRate)
        private val settle = sampleRate / 2
        private val block = sampleRate / 10
        private var fed = 0L
        private var measured = 0L
        private var sum = 0.0
        private var blockSum = 0.0
        private var blockN = 0
        private var clipped = false

        /** The last whole block's level; null until one is done. */
        var blockDbA: Double? = null
            private set

        val seconds: Double get() = measured.toDouble() / sampleRate

        fun feed(buf: ShortArray, n: Int) {
            for (i in 0 until n) {
                val x = buf[i].toInt()
                val y = filter.next(x / 32768.0)
                if (fed++ < settle) continue
                if (abs(x) >= 32767) clipped = true
                sum += y * y
                blockSum += y * y
                measured++
                if (++blockN == block) {
                    blockDbA = level(blockSum / blockN, offsetDb)
                    blockSum = 0.0
                    blockN = 0
                }
            }
        }

        /** The level over everything measured; null when nothing was measured past the settling. */
        fun result(): Result? =
            if (measured == 0L) null else Result(level(sum / measured, offsetDb), clipped)
    }

    /**
     * IEC 61672 A-weighting: two high-pass poles at 20.6 Hz, one each at 107.7 Hz and 737.9 Hz,
     * two low-pass poles at 12194 Hz, as first-order sections by the bilinear transform with
     * each pole prewarped, scaled to 0 dB at 1 kHz.
     */
    private class AWeighting(sampleRate: Int) {
        private val b0: DoubleArray
        private val b1: DoubleArray
        private val a1: DoubleArray
        private val x1 = DoubleArray(6)
        private val y1 = DoubleArray(6)
        private val gain: Double

        init {
            val k = 2.0 * sampleRate
            val poles = listOf(20.598997 to true, 20.598997 to true, 107.65265 to true,
                737.86223 to true, 12194.217 to false, 12194.217 to false)
            b0 = DoubleArray(6); b1 = DoubleArray(6); a1 = DoubleArray(6)
            poles.forEachIndexed { i, (f, highPass) ->
                val w = k * tan(PI * f / sampleRate)
                a1[i] = (w - k) / (k + w)
                if (highPass) { b0[i] = k / (k + w); b1[i] = -b0[i] } else { b0[i] = w / (k + w); b1[i] = b0[i] }
            }
            val c = cos(2 * PI * 1000.0 / sampleRate)
            var g = 1.0
            for (i in 0 until 6) {
                g *= sqrt((b0[i] * b0[i] + b1[i] * b1[i] + 2 * b0[i] * b1[i] * c) / (1 + a1[i] * a1[i] + 2 * a1[i] * c))
            }
            gain = 1 / g
        }

        fun next(x: Double): Double {
            var v = x * gain
            for (i in 0 until 6) {
                val y = b0[i] * v + b1[i] * x1[i] - a1[i] * y1[i]
                x1[i] = v
                y1[i] = y
                v = y
            }
            return v
        }
    }
}
