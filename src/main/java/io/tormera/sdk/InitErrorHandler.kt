package io.tormera.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class InitErrorHandler(
    private val failed: AtomicBoolean,
    private val onError: (Throwable) -> Unit,
    private val adController: AdController,
    private val generation: Ref.IntRef
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Set even for a stale attempt, so a later success run logs the warning event.
        failed.set(true)
        val isFresh = synchronized(TormeraAds.lock) {
            if (generation.element != TormeraAds.generation) {
                false
            } else {
                TormeraAds.adController = adController
                TormeraAds.state = TormeraAds.Companion.AdState.MANIFEST_PENDING
                true
            }
        }
        // Only the current attempt reports the error; stale controllers are reset instead.
        if (isFresh) {
            onError(error)
        } else {
            adController.reset()
        }
    }
}
