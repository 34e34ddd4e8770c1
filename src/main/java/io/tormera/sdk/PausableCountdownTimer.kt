/*
 * Counts elapsed time across pause and resume by adding each resumed stretch to elapsedBefore, and
 * posts finish for only the time still left.
 */
package io.tormera.sdk

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * A countdown on the main thread that runs only while resumed: onFinish runs once the resumed time
 * reaches countdownMs.
 */
class PausableCountdownTimer(
    private val countdownMs: Long,
    private val onFinish: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * finished is set before onFinish runs, so a resume called from onFinish returns at once.
     */
    private val finish = Runnable {
        pause()
        finished = true
        onFinish()
    }
    private var resumedAt = -1L
    private var elapsedBefore = 0L
    private var finished = false

    val elapsedMs: Long
        get() = elapsedBefore + if (resumedAt < 0) 0 else SystemClock.elapsedRealtime() - resumedAt

    fun resume() {
        if (finished || resumedAt >= 0) return
        resumedAt = SystemClock.elapsedRealtime()
        // With countdownMs 5000 and 3000 ms already run, this posts finish after 2000 ms; it never
        // posts a negative delay.
        handler.postDelayed(finish, (countdownMs - elapsedBefore).coerceAtLeast(0))
    }

    fun pause() {
        if (resumedAt < 0) return
        elapsedBefore = elapsedMs
        resumedAt = -1
        handler.removeCallbacks(finish)
    }
}
