/*
 * Waits for the owner's timeout, then triggers a fallback whose reason depends on whether the
 * renderer has reported ready.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class RenderTimeoutCheck(val owner: PlaybackRenderer) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With timeoutMillis of 3000, the check fires after three seconds and the message reads
        // "ready not received within 3000ms".
        delay(this.owner.timeoutMillis)

        if (!owner.ready) {

            this.owner.triggerFallback(
                PlaybackRenderer.FallbackReason.READY_TIMEOUT,
                StringBuilder().append("ready not received within ").append(this.owner.timeoutMillis)
                    .append("ms")
                    .toString()
            )

            return
        }

        // Reached when ready was set, so a render timeout is reported; nothing here checks that
        // rendering actually happened.
        this.owner.triggerFallback(
            PlaybackRenderer.FallbackReason.RENDER_TIMEOUT,
            StringBuilder().append("first render not run within ").append(this.owner.timeoutMillis)
                .append("ms")
                .toString()
        )
    }
}
