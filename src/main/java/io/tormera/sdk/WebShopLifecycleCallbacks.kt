package io.tormera.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Lifecycle callbacks registered once per web-shop open. They unregister themselves from
 * the application on the first resume or destroy of the activity that opened the shop.
 */
internal class WebShopLifecycleCallbacks(
    private val activity: Activity,
    private val session: WebShopReturnHandler,
    private val onEvent: (AnalyticEventMeta) -> Unit,
    private val productId: String,
    private val startElapsed: Long,
    private val payment: PaymentInfo,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(created: Activity, bundle: Bundle?) {}

    override fun onActivityDestroyed(destroyed: Activity) {
        // Callbacks fire for every activity in the application. Only the activity that opened the
        // shop matters.
        if (destroyed != activity) return
        // Activity is gone. Stop observing and finish the return.
        destroyed.application.unregisterActivityLifecycleCallbacks(this)
        // A destroy with no resume first finishes the return but emits no web_shop_close.
        WebShopReturnHandler.finishWebShopReturn(session)
    }

    override fun onActivityPaused(paused: Activity) {}

    override fun onActivityResumed(resumed: Activity) {
        if (resumed != activity) return
        // Unregistering here means only the first resume after the open emits web_shop_close.
        resumed.application.unregisterActivityLifecycleCallbacks(this)
        WebShopReturnHandler.finishWebShopReturn(session)
        // Both values come from elapsedRealtime. For example, opened at 10000 and resumed at 12500
        // gives duration_ms "2500".
        val durationMs = session.elapsedRealtime() - startElapsed
        onEvent(
            AnalyticEventMeta(
                "web_shop_close",
                mapOf(
                    "product_id" to productId,
                    "duration_ms" to durationMs.toString(),
                    "during_ad" to "true",
                ) + payment.toParameters(),
                priority = Priority.HIGHEST,
            ),
        )
    }

    override fun onActivitySaveInstanceState(saved: Activity, outState: Bundle) {}

    override fun onActivityStarted(started: Activity) {}

    override fun onActivityStopped(stopped: Activity) {}
}
