/*
 * Tracks web shop state through an in-flight flag and a lookup of the app state monitor, with an
 * injectable dispatcher and clock. The companion checks that a URL is https with a host, and it
 * resets state by clearing the flag and any WEB_SHOP reason.
 */
package io.tormera.sdk

import android.os.SystemClock
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class WebShopController(
    private val logger: Logger,
    private val appStateMonitor: () -> AppStateMonitor = { AppStateMonitor.instance },
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    private val inFlight: AtomicBoolean = webShopInFlight
) {
    companion object {
        /**
         * Controllers created with the default share this one flag across the whole process.
         */
        private val webShopInFlight = AtomicBoolean(false)

        // Accepts only parseable https URLs that have a host
        fun isSecureUrl(url: String?): Boolean {
            // URI throws on malformed syntax, so both null input and unparseable input return
            // false.
            val uri = url?.let { runCatching { URI(it) }.getOrNull() } ?: return false
            return uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty()
        }

        @JvmStatic
        fun resetWebShopState(controller: WebShopController) {
            val monitor = controller.appStateMonitor()
            // Only a WEB_SHOP reason is replaced, so other reasons stay as they are.
            if (monitor.lastReason == AppStateMonitor.State.Reason.WEB_SHOP) {
                monitor.lastReason = AppStateMonitor.State.Reason.OTHER
            }
            controller.inFlight.set(false)
        }
    }
}
