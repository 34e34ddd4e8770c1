/*
 * Shared base for ad controllers that takes its ad, config, network monitor and dispatchers from a
 * context or from explicit arguments, and builds one overlay session per ad. show moves onto the
 * IO dispatcher, records the click source and checks connectivity. When connected, it marks the
 * controller started and runs the subclass showAdInternal on the main dispatcher; otherwise it
 * calls the beforeShow hook. Subclasses supply showAdInternal and release, and getAdInfo combines
 * ad fields with the session identifier.
 */
package io.tormera.sdk

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base class for ad controllers that handles lifecycle, coroutine dispatchers, and click source tracking.
 */
internal abstract class BaseAdController(
    protected val logger: Logger,
    protected val ad: TormeraAdBase,
    private val configProvider: AdConfigProvider,
    protected val monitor: BreathMonitor,
    protected val ioDispatcher: CoroutineDispatcher,
    protected val mainDispatcher: CoroutineDispatcher,
) : AdLifecycle {

    /**
     * Convenience constructor that creates from context
     */
    constructor(
        context: AdContext,
        logger: Logger,
    ) : this(
        logger = logger,
        ad = context.ad,
        configProvider = context.configProvider,
        monitor = context.monitor,
        ioDispatcher = context.ioDispatcher,
        mainDispatcher = context.mainDispatcher
    )

    /**
     * Only show sets this, to true, and only when connected. Nothing here resets it, so it means a
     * connected show was attempted at least once.
     */
    val started = AtomicBoolean(false)
    /**
     * Created once at construction from the ad's advertising data. getSession returns this same
     * instance, and getAdInfo reads its identifier.
     */
    private val session = ProductOverlayFactory.create(ad.advertising)

    /**
     * Only setClickSource writes this field, and only when the new code is lower than the current
     * one.
     */
    protected var clickSource: ClickSource? = null
        private set

    open fun beforeShow(
        activity: Activity,
        action: AdAction
    ) {
    }

    abstract fun showAdInternal(
        activity: Activity,
        action: AdAction,
        completion: (ShowResult) -> Unit,
    )

    abstract override fun release()

    override fun getSession(): ComposeOverlay = session

    open fun getAdInfo(): TormeraAdInfo {
        return TormeraAdInfo(
            adId = ad.advertising.id,
            impressionId = ad.objectId,
            adType = ad.adType.name,
            productId = session.identifier(),
            campaignId = ad.advertising.campaignId,
            gameProductId = ad.advertising.inAppPurchase.gameProductId,
            externalId = ad.advertising.inAppPurchase.externalId,
        )
    }

    fun getConfigProvider(): AdConfigProvider {
        return configProvider
    }

    fun isConnected(): Boolean {
        return monitor.currentState.network.connected
    }

    override fun show(
        activity: Activity,
        action: AdAction,
        clickSource: ClickSource,
        completion: (ShowResult) -> Unit
    ) {
        // Each call creates a new scope that is not tied to any lifecycle. The caller returns at
        // once, and the completion can only be reached later through showAdInternal.
        CoroutineScope(ioDispatcher).launch {
            val isConnected = isConnected()
            logger.d { "show - isConnected = $isConnected, clickSource = $clickSource" }
            setClickSource(clickSource)
            // Connectivity is queried again here instead of reusing isConnected from above. If the
            // network changes in between, the logged value and the branch taken can differ.
            if (isConnected()) {
                started.set(true)
                withContext(mainDispatcher) {
                    showAdInternal(activity, action, completion)
                }
            } else {
                // In the offline branch, completion is not passed on. Only beforeShow runs, which
                // is empty by default, and it runs on the IO dispatcher rather than the main one.
                beforeShow(activity, action)
            }
        }
    }

    fun setClickSource(clickSource: ClickSource) {
        // 99 means no click source recorded yet; a lower code takes priority
        val current = this.clickSource?.code ?: 99
        // Example: with code 3 recorded, an incoming 1 replaces it, and a later 2 is then ignored
        // because 2 is not below 1. An equal code never replaces the current one.
        if (clickSource.code < current) {
            logger.d { "setClickSourceIfAllowed - clickSource = $clickSource" }
            this.clickSource = clickSource
        }
    }

}
