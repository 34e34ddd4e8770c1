/*
 * Drives a fullscreen ad whose action is a monetization flow, and retries a click made while
 * offline. beforeShow holds the activity and action in pendingShow, and setActionHandler
 * subscribes to the app-state monitor. When a qualifying state arrives with the network connected,
 * the held click is taken once and sent through the public show, which reports an allowed click
 * event, clears pendingShow and hands over to the base class. The completed flag, set only by
 * dismiss, drives status and isShowing.
 */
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
) : BaseAdController(behaviourContext, logger), FullscreenBehaviour {

    val showListener: ShowListener = behaviourContext.showListener
    private val onlineMonetizationManager = behaviourContext.onlineMonetizationManager
    val pendingShow = AtomicReference<PendingShow?>()

    /**
     * Subscription made by setActionHandler; release and cancelPending end it by invoking its
     * block.
     */
    var connectedState: ObserverRegistry.Subscription? = null
    var completed = false

    /**
     * Holds the activity and action until show or cancelPending clears them. A
     * second call replaces the first.
     */
    override fun beforeShow(activity: Activity, action: AdAction) {
        pendingShow.set(
            PendingShow(activity, action)
        )
    }

    /**
     * Starts on ioDispatcher to log and record the click source, then finishes the activity on
     * mainDispatcher; no ad action runs here.
     */
    override fun show(activity: Activity, clickSource: ClickSource) {
        CoroutineScope(ioDispatcher).launch {
            logger.d(
                "show() - started connection($completed) - isConnected = ${isConnected()} clickSource=$clickSource"
            )
            setClickSource(clickSource)
            withContext(mainDispatcher) { activity.finish() }
        }
    }

    override fun show(
        activity: Activity,
        action: AdAction,
        clickSource: ClickSource,
        completion: (ShowResult) -> Unit,
    ) {
        // A missing meta config gives an empty list, so no click event is sent; a match needs the
        // entry "click" in lower case.
        val allowedEvents = getConfigProvider().metaConfig?.allowedOnActionEventTypes ?: mutableListOf()
        if (allowedEvents.contains("CLICK".lowercase()))
            showListener.onShowAction(
                TormeraAdEventInfo(
                    adId = ad.advertising.id,
                    impressionId = ad.objectId,
                    adType = ad.adType.name,
                    productId = getSession().identifier(),
                    campaignId = ad.advertising.campaignId,
                    eventType = "CLICK".lowercase(),
                    gameProductId = ad.advertising.inAppPurchase.gameProductId,
                    externalId = ad.advertising.inAppPurchase.externalId
                )
            )
        // Cleared so that a later state change cannot replay a click that is already being shown.
        pendingShow.set(null)
        super.show(activity, action, clickSource, completion)
    }

    override fun setActionHandler(completion: (Activity, ShowResult) -> Unit) {
        // When isConnected() is true, the old subscription is dropped first, before a new one is
        // registered.
        if (isConnected()) release()
        connectedState = monitor.register { state ->
            val connectedState = state.app
            // For example, trigger APP with reason OTHER in the foreground passes, while trigger
            // APP with any other reason, or BACKGROUND visibility, is ignored.
            if (
                connectedState.type == AppStateMonitor.State.Visibility.BACKGROUND
                || (state.trigger == TrafficSource.APP && connectedState.reason != AppStateMonitor.State.Reason.OTHER)
            ) {
                return@register
            }

            CoroutineScope(mainDispatcher).launch {
                disconnectMonitoredState(state, completion)
            }
        }
    }

    /**
     * Back in the app and online, a click held while offline is shown; its result reaches the
     * completion with the clicking activity.
     */
    private fun disconnectMonitoredState(state: BreathState, completion: (Activity, ShowResult) -> Unit) {
        if (!state.network.connected) return
        // getAndSet takes the held click at most once, even if several state changes arrive; if
        // nothing is held, nothing is shown.
        val pending = pendingShow.getAndSet(null) ?: return
        // Falls back to AUTO when no click source was recorded.
        show(pending.activity, pending.action, clickSource ?: ClickSource.AUTO, ActivityActionLambda(completion, pending))
    }

    /**
     * A click on the product runs its monetization action, from the click's source.
     */
    override fun showAdInternal(activity: Activity, action: AdAction, completion: (ShowResult) -> Unit) {
        onlineMonetizationManager.onlineMonetizationAction(activity, action, clickSource, completion)
    }

    override fun release() {
        connectedState?.block?.invoke()
        connectedState = null
    }

    /**
     * 0 until dismiss runs, then 1.
     */
    override val status: Int get() = if (completed) 1 else 0

    override val isShowing: Boolean get() = !completed

    override fun cancelPending() {
        connectedState?.block?.invoke()
        pendingShow.set(null)
    }

    override fun dismiss() {
        logger.d("onCompletion - isConnected = ${isConnected()}")
        completed = true
    }

    /**
     * A force close by the application is reported as a completed show, and every other error as a
     * failure.
     */
    fun ShowError.reportError() {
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
