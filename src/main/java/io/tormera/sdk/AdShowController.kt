package io.tormera.sdk

import android.app.Activity
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal abstract class AdShowController(
    behaviourContext: BehaviourContext,
    logger: Logger,
) : BaseAdController(behaviourContext, logger), AdController2 {

    val showListener: ShowListener = behaviourContext.showListener
    val pendingShow = AtomicReference<PendingShow?>()

    var connectedState: ObserverRegistry.Subscription? = null
    var completed = false

    /**
     * Holds the activity and action until showWithCompletion or cancelPending clears them. A
     * second call replaces the first.
     */
    override fun beforeShow(activity: Activity, action: AdAction) {
        pendingShow.set(
            PendingShow(activity, action)
        )
    }

    override fun show(activity: Activity, clickSource: AdFormat) {
        // finish() must run on the main thread, so only that step switches off the io dispatcher.
        CoroutineScope(ioDispatcher).launch {
            logger.d(
                "show() - started connection($completed) - isConnected = ${isMonitoring()} clickSource=$clickSource"
            )
            setClickSource(clickSource)
            withContext(mainDispatcher) { activity.finish() }
        }
    }

    override fun showWithCompletion(
        activity: Activity,
        action: AdAction,
        clickSource: AdFormat,
        completion: (ShowResult) -> Unit,
    ) {
        // With no config the list is empty, so no click event is reported. The lookup key is
        // "click" in lowercase.
        val allowedEvents = configProvider.currentConfig()?.allowedOnActionEventTypes ?: mutableListOf()
        if (allowedEvents.contains("CLICK".lowercase()))
            showListener.onShowAction(
                TormeraAdEventInfo(
                    apiName = ad.adAdvertising.type,
                    objectId = ad.objectId,
                    networkName = ad.adType.name,
                    vendorId = LoggingBase.vendorId(),
                    campaignId = ad.adAdvertising.campaignId,
                    eventName = "CLICK".lowercase(),
                    price = ad.adAdvertising.inAppPurchase.price,
                    currencyCode = ad.adAdvertising.inAppPurchase.currency
                )
            )
        // The pending show is consumed before the base show runs.
        pendingShow.set(null)
        super.showWithCompletion(activity, action, clickSource, completion)
    }

    override fun setActionHandler(completion: (Activity, ShowResult) -> Unit) {
        // Releases any earlier subscription so only one subscription can deliver completion.
        if (isMonitoring()) release()
        connectedState = monitor.subscribe { state ->
            val connectedState = state.appState
            // Ignores states while the app is in the background, and APP-triggered states whose
            // reason is not OTHER.
            if (
                connectedState.withVisibility == AppStateMonitor.State2.Visibility.BACKGROUND
                || (state.trigger == TrafficSource.APP && connectedState.reason != AppStateMonitor.State2.Reason.OTHER)
            ) {
                return@subscribe
            }

            // Completion handling always runs on the main dispatcher.
            CoroutineScope(mainDispatcher).launch {
                disconnectMonitoredState(state, completion)
            }
        }
    }

    override fun cancelPending() {
        connectedState?.block?.invoke()
        pendingShow.set(null)
    }

    override fun dismiss() {
        logger.d("onCompletion - isConnected = ${isMonitoring()}")
        completed = true
    }

    fun ShowError.reportError() {
        // A forced close by the application is reported as completed, not as a failure.
        if (type == ShowError.Type.FORCE_CLOSED_BY_APPLICATION) {
            showListener.onShowCompleted(getAdInfo())
            return
        }
        showListener.onShowFailed(getAdInfo(), this)
    }

    class PendingShow(
        val activity: Activity,
        val action: AdAction,
    )
}
