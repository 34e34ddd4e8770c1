/*
 * Progress callback calling jobStarter on every reported value above 30, not just once.
 */
package io.tormera.sdk

import kotlinx.coroutines.Job

internal class VideoProgressListener(private val jobStarter: () -> Job) : (Number) -> Unit {
    override fun invoke(p1: Number) {
        if (p1.toFloat() > 30) {
            jobStarter()
        }
    }
}
