package io.tormera.sdk

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import io.tormera.sdk.internal.monitor.AppStateMonitor

/**
 * Opens a web-shop URL from an active ad: atomically claim the in-flight slot, set the
 * app state monitor's reason to WEB_SHOP, start the Activity, emit `web_shop_open`, and
 * register the lifecycle callbacks for `web_shop_close`.
 */
internal class WebShopOpener(
    private val session: WebShopReturnHandler,
    private val activity: Activity,
    private val url: String,
    private val onEvent: (AnalyticEventMeta) -> Unit,
    private val productId: String,
    private val payment: PaymentInfo,
) {
    /**
     * Run the flow above. Returns true if [onEvent] saw a `web_shop_open` emission,
     * false if the intent could not start (handled error), true-with-no-emission when a
     * second call was no-op'd because a web-shop is already in flight.
     */
    fun open(): Boolean {
        // compareAndSet makes the claim atomic, so of two concurrent calls only one goes on. The
        // slot stays claimed here. The failure branch and the lifecycle callbacks are where
        // finishWebShopReturn is called.
        if (!session.inFlight.compareAndSet(false, true)) {
            // Another web shop is already in flight. Drop.
            session.logger.debug("WebShopOpener: second open while in flight - ignoring")
            return true
        }
        // Record WEB_SHOP as the reason the app is being left.
        session.appStateMonitor().lastReason = AppStateMonitor.State.Reason.WEB_SHOP
        // The reason is set before startActivity, so it is in place by the time the app leaves the
        // foreground.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            session.logger.debug("web shop open failed - ${e.message}")
            // Nothing was opened, so the return is finished at once. No lifecycle callbacks exist
            // on this path to do it later.
            WebShopReturnHandler.finishWebShopReturn(session)
            onEvent(
                AnalyticEventMeta(
                    "web_shop_open_failed",
                    mapOf(
                        "product_id" to productId,
                        "error" to "activity_not_found",
                        "during_ad" to "true",
                    ) + payment.toParameters(),
                    priority = Priority.HIGHEST,
                ),
            )
            return false
        }
        // Read only after a successful start. The close event's duration_ms is measured from this
        // value.
        val openedAt = session.elapsedRealtime()
        onEvent(
            AnalyticEventMeta(
                "web_shop_open",
                mapOf("product_id" to productId, "during_ad" to "true") + payment.toParameters(),
                priority = Priority.HIGHEST,
            ),
        )
        // Registered only after a successful start, so a failed open leaves no callbacks behind.
        activity.application.registerActivityLifecycleCallbacks(
            WebShopLifecycleCallbacks(
                activity,
                session,
                onEvent,
                productId,
                openedAt,
                payment,
            ),
        )
        return true
    }
}
