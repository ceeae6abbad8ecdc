/*
 * Records mono 16-bit PCM on a daemon thread, feeds each block of about 100 ms to
 * SoundLevel.Meter, and posts live levels and the final result to the main thread. The thread and
 * the main thread share only the volatile running flag. cancel clears it, and every posted
 * callback checks it, so onDone fires at most once and never after cancel.
 */
package com.rentania.upspm.util

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.rentania.upspm.core.sound.SoundLevel

/** Запись с микрофона для замера; расчёт уровня — в [SoundLevel]. Точка входа — [start]. */
class SoundMeter(
    private val offsetDb: Double,
    private val source: SoundLevel.MicSource,
    private val seconds: Double = 5.0,
) {
    /**
     * Volatile because cancel writes it on the caller's thread while the recording loop reads it
     * on the worker thread.
     */
    @Volatile private var running = false
    private val main = Handler(Looper.getMainLooper())

    /** [onLevel] — живое dB(A) и прогресс; [onDone] приходит на главном потоке, если замер
     *  не отменён через [cancel]: null — микрофон недоступен или запись оборвалась. */
    fun start(onLevel: (Double, Double) -> Unit, onDone: (SoundLevel.Result?) -> Unit) {
        running = true
        Thread {
            val rec = open(audioSource(source))
            if (rec == null) {
                // Checking running on the main thread means a cancel issued before this post runs
                // suppresses onDone.
                main.post { if (running) { running = false; onDone(null) } }
                return@Thread
            }
            val sr = rec.sampleRate
            val meter = SoundLevel.Meter(sr, offsetDb)
            val buf = ShortArray(sr / 10)                 // ~100 мс
            // For example, 5.0 s at 48000 Hz gives 5.5 × 48000 = 264000 samples.
            val total = ((seconds + 0.5) * sr).toLong()   // плюс полсекунды сверх заданного
            var got = 0L
            var failed = false
            try {
                rec.startRecording()
                while (running && got < total) {
                    // The read is capped at the samples still needed, so got stops exactly at
                    // total; at 48000 Hz each block is 4800 samples.
                    val n = rec.read(buf, 0, minOf(buf.size.toLong(), total - got).toInt())
                    if (n < 0) { failed = true; break }   // ошибка чтения
                    // A zero-length read loops again without advancing got.
                    if (n == 0) continue
                    meter.feed(buf, n)
                    got += n
                    // шлём только готовые значения.
                    val live = meter.blockDbA ?: continue
                    val at = meter.seconds
                    main.post { if (running) onLevel(live, at) }
                }
            } catch (e: Exception) {
                // исключение при записи — замер недействителен.
                failed = true
            } finally {
                // stop can throw if recording never started, and release must still run.
                runCatching { rec.stop() }
                rec.release()
            }
            // частичный замер отдаём как null.
            val result = if (failed) null else meter.result()
            main.post {
                // Clearing running here keeps a late cancel, or a second post, from delivering
                // onDone twice.
                if (running) {
                    running = false
                    onDone(result)
                }
            }
        }.apply { isDaemon = true; name = "sound-meter" }.start()
    }

    fun cancel() { running = false }

    private fun open(source: Int): AudioRecord? {
        // 48000 is tried first; the first rate that yields an initialized recorder wins.
        for (sr in listOf(48000, 44100)) {
            val base = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (base <= 0) continue
            val rec = runCatching {
                // буфер не меньше минимального и не меньше ~0.5 с моно 16 бит
                AudioRecord(source, sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(base, sr / 2 * 2))
            }.getOrNull() ?: continue
            // The constructor can return an uninitialized recorder instead of throwing, so its
            // state is checked and it is released on failure.
            if (rec.state == AudioRecord.STATE_INITIALIZED) return rec
            rec.release()
        }
        return null
    }

    private fun audioSource(s: SoundLevel.MicSource) = when (s) {
        SoundLevel.MicSource.VOICE_RECOGNITION -> MediaRecorder.AudioSource.VOICE_RECOGNITION
        SoundLevel.MicSource.UNPROCESSED -> MediaRecorder.AudioSource.UNPROCESSED
    }

    companion object {
        /** UNPROCESSED, если устройство заявляет его поддержку; иначе — VOICE_RECOGNITION. */
        fun micSource(context: Context): SoundLevel.MicSource {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // A missing AudioManager or any value other than "true" falls back to
            // VOICE_RECOGNITION.
            val unprocessed =
                am?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
            return if (unprocessed) SoundLevel.MicSource.UNPROCESSED
            else SoundLevel.MicSource.VOICE_RECOGNITION
        }
    }
}
