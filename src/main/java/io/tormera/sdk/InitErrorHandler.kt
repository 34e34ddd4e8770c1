/*
 * Handles a failed SDK initialization in two steps. InitFailureHandler marks the attempt as failed
 * and installs its controller only when its generation still equals TormeraAds.generation; a stale
 * attempt resets its own controller instead. InitErrorHandler logs a flattened stack trace,
 * records an initialize_failed analytics event and notifies the listener on the main thread.
 */
package io.tormera.sdk

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitFailureHandler(
    private val failed: AtomicBoolean,
    private val onError: (Throwable) -> Unit,
    private val adController: AdController,
    private val generation: Ref.IntRef
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // The flag is set before the generation check, so an InitSuccessHandler holding this same
        // flag reports initializeRecovered rather than initializeSuccess.
        failed.set(true)
        // The compare and the install share TormeraAds.lock, so a newer attempt cannot change the
        // generation between the check and the writes.
        val isFresh = synchronized(TormeraAds.lock) {
            if (generation.element != TormeraAds.generation) {
                false
            } else {
                TormeraAds.adController = adController
                TormeraAds.state = TormeraAds.Companion.AdState.MANIFEST_PENDING
                true
            }
        }
        // onError runs outside the lock, and only for the current attempt; a stale one only resets
        // its own controller and leaves the newer state untouched.
        if (isFresh) {
            onError(error)
        } else {
            adController.reset()
        }
    }
}

internal class InitErrorHandler(
    private val adHandler: AnalyticsHandler,
    private val listener: InitializationListener,
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        // The trace is collapsed to one line: each line passes through TrimString, and the results
        // are joined with ';'.
        val stackTraceSingle = e.stackTraceToString()
            .lines()
            .joinToString(";", transform = TrimString)
        // This caps the trace at 500 characters: an 800-character trace keeps its first 500, and a
        // 120-character one stays whole.
        val stackTraceTrimmed = stackTraceSingle.substring(0, minOf(500, stackTraceSingle.length))
        Log.d("AdsSdk", "e$stackTraceTrimmed")

        // The reason value differs per type: type.message for SdkException, type.code for
        // DataSyncException, and nameBeautified of the converted InitError otherwise.
        when (e) {
            is SdkException -> adHandler.showWithOptions(
                AnalyticEventMeta(
                    "initialize_failed",
                    mapOf("reason" to e.type.message, "detailed_reason" to e.message),
                    priority = Priority.HIGHEST,
                ),
            )

            is DataSyncException -> {
                adHandler.showWithOptions(
                    AnalyticEventMeta(
                        "initialize_failed",
                        mapOf("reason" to e.type.code, "detailed_reason" to e.message),
                        priority = Priority.HIGHEST,
                    ),
                )
            }

            else -> {
                val initError = e.toInitError()
                adHandler.showWithOptions(
                    AnalyticEventMeta(
                        "initialize_failed",
                        mapOf(
                            "reason" to initError.type.nameBeautified,
                            "detailed_reason" to initError.message,
                        ),
                        priority = Priority.HIGHEST,
                    ),
                )
            }
        }

        // Listener notification is queued onto the main thread in a new scope rather than run
        // inline.
        CoroutineScope(Dispatchers.Main).launch { InitErrorNotifier(e, listener).notifyInitError() }
    }
}
