package io.tormera.sdk

import android.os.SystemClock
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Tracks an in-flight web shop visit. [finishWebShopReturn] drops the `WEB_SHOP` app-state
 * reason and clears the in-flight flag.
 */
internal class WebShopReturnHandler(
    val logger: Logger,
    val appStateMonitor: () -> AppStateMonitor = { AppStateMonitor.instance },
    val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    val inFlight: AtomicBoolean = defaultInFlight,
) {
    companion object {
        @JvmField
        val defaultInFlight = AtomicBoolean(false)

        @JvmStatic
        fun finishWebShopReturn(handler: WebShopReturnHandler) {
            // Only set reason to OTHER if it is still WEB_SHOP.
            // If another reason has overridden it, respect that.
            val monitor = handler.appStateMonitor()
            if (monitor.lastReason == AppStateMonitor.State.Reason.WEB_SHOP) {
                monitor.lastReason = AppStateMonitor.State.Reason.OTHER
            }
            // The flag is cleared whatever the reason was.
            handler.inFlight.set(false)
        }

        fun isHttpsUrl(url: String?): Boolean {
            if (url == null) {
                return false
            }
            // A malformed URL yields false instead of throwing.
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            return uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrEmpty()
        }
    }
}
