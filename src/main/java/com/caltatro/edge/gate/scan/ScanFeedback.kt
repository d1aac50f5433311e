package com.caltatro.edge.gate.scan

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.caltatro.edge.gate.decision.ScanDecision

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Immediate-feedback sink for a gate verdict — a short beep plus a distinct haptic
 * pattern, fired as soon as the decision returns so the operator need not look at
 * the screen.
 *
 * Tone + pattern differ per outcome:
 *  - [ScanDecision.Pass] / [ScanDecision.Provisional] — one short "admit" beep + a
 *    single light tap. A [ScanDecision.Provisional] is an admit, so it audibly
 *    matches one rather than reading as a reject.
 *  - [ScanDecision.Fail] — two "deny" beeps + a double-pulse haptic, unmistakable
 *    as a reject.
 *  - [ScanDecision.Override] — a single distinct beep + a longer buzz, audibly
 *    distinct from a clean admit.
 *
 * The ToneGenerator and Vibrator are driven OFF the caller's thread on a
 * single-thread executor so nothing blocks the caller. Tone construction and playback
 * sit inside a try/catch: a device without a usable sound stream must never crash the
 * scan, so failures degrade to silence.
 */
class ScanFeedback(context: Context) {

    private val appContext = context.applicationContext

    /** Single worker — feedback beeps serialize so a rapid-fire scan can't rip the ToneGenerator. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Lazy: built on first use, on the worker thread, released on [release]. */
    @Volatile
    private var toneGenerator: ToneGenerator? = null

    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val manager = appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
        manager?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    /** Fire the outcome feedback for [decision]. Returns immediately; work runs on the worker. */
    fun feedback(decision: ScanDecision) {
        executor.execute {
            when (decision) {
                // Provisional admits — same audible admit as Pass, deliberately,
                // so an offline admission is never mistaken for a reject.
                is ScanDecision.Pass,
                is ScanDecision.Provisional -> {
                    beep(ToneGenerator.TONE_PROP_BEEP, 150)
                    vibrate(50L)
                }
                is ScanDecision.Fail -> {
                    beep(ToneGenerator.TONE_PROP_NACK, 300)
                    // startTone returns at once: wait out the first tone, then a 120 ms gap.
                    Thread.sleep(300L + 120L)
                    beep(ToneGenerator.TONE_PROP_NACK, 300)
                    vibrate(longArrayOf(0L, 100L, 100L, 100L), -1)
                }
                is ScanDecision.Override -> {
                    beep(ToneGenerator.TONE_PROP_BEEP2, 200)
                    vibrate(200L)
                }
            }
        }
    }

    /** Best-effort tone; a missing/muted sound stream is a silent no-op, never a crash. */
    private fun beep(tone: Int, durationMs: Int) {
        try {
            val generator = toneGenerator ?: ToneGenerator(
                AudioManager.STREAM_MUSIC,
                ToneGenerator.MAX_VOLUME,
            ).also {
                toneGenerator = it
            }
            generator.startTone(tone, durationMs)
        } catch (t: RuntimeException) {
            // ToneGenerator ctor/startTone can throw on a device without an audio
            // route or with the stream closed — degrade to silence, keep scanning.
            toneGenerator?.release()
            toneGenerator = null
        }
    }

    private fun vibrate(durationMs: Long) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        v.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun vibrate(timings: LongArray, repeat: Int) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        v.vibrate(VibrationEffect.createWaveform(timings, repeat))
    }

    /** Free the ToneGenerator on the worker, then shut the worker down. */
    fun release() {
        executor.execute {
            toneGenerator?.release()
            toneGenerator = null
        }
        executor.shutdown()
    }
}
