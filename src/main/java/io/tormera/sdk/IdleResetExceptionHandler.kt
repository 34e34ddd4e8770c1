package io.tormera.sdk

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Restores the SDK state to IDLE when the show coroutine fails, then forwards the exception to [handler].
 */
internal class IdleResetExceptionHandler(
    private val handler: (Throwable) -> Unit
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The state is reset before the handler runs, so the SDK is back to IDLE even if the
        // handler throws.
        synchronized(TormeraAds.sdkStateLock) {
            TormeraAds.sdkState = TormeraAds.Companion.SdkState.IDLE
        }
        handler(exception)
    }
}
