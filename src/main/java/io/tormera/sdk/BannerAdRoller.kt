/*
 * Rotates banner ads across a set of banner slots. startRolling launches a loop on the main
 * dispatcher that waits out the refresh interval, checks network and config preconditions, and
 * picks an active ad. It then builds a controller and view content for that ad, pushes the content
 * to every registered view, and reports impressions to listeners whose slotId matches. stopRolling
 * cancels the loop and banks the time already spent, so the next start waits only the remainder.
 * The view callbacks drive start and stop, and a monitor subscription created in init forwards
 * each app state change to AppStateSync.
 */
package io.tormera.sdk

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BannerAdRoller(
    private val monitor: BreathMonitor,
    private val repository: AdsSession,
    private val configProvider: AdConfigProvider,
    private val imageLoader: AssetRepository,
    private val bannerAdPicker: AdSelector,
    private val inAppPurchaseManager: InAppPurchaseManager,
    private val logger: Logger,
    private val mainDispatcher: CoroutineDispatcher,
) : AdViewActionListener, AdViewClickListener {

    /**
     * The config value is in seconds, so 30 becomes 30000 ms; multiplying by 1000L makes the
     * product a Long.
     */
    private val refreshIntervalMillis = configProvider.bannerAdRollerTimeoutSeconds * 1000L

    var slotId: Int? = null
    var adViewListener: AdViewListener? = null
    var currentBannerAd: AdViewBase? = null

    var banners: List<BannerSlot> = listOf()

    val slotIds = mutableListOf<Int>()

    /**
     * getAndSet on this flag turns a second start or a second stop into a no-op.
     */
    val running = AtomicBoolean(false)
    private var lastStartTimeMillis = 0L
    /**
     * Rolling time banked by stopRolling before the last stop; awaitNextRoll adds it to the time
     * since the last start.
     */
    private var elapsedMillis = 0L
    var rollerJob: Job? = null
    var active: Boolean = true
    var enabled: Boolean = true
    var ready: Boolean = false
    /**
     * Never set back to true, so only the first roll in the roller's lifetime skips the wait, and
     * every restart waits.
     */
    private var isFirstRun: Boolean = true
    val stateSubscription: ObserverRegistry.Subscription

    init {
        // Registered in the constructor; each state update launches a new coroutine on
        // mainDispatcher that runs AppStateSync against this roller.
        stateSubscription = monitor.register { state ->
            CoroutineScope(mainDispatcher).launch {
                AppStateSync(state, this@BannerAdRoller).run()
            }
        }
    }

    fun isReady(): Boolean = enabled && active && ready

    /**
     * A missing meta config counts as online playback enabled. On failure, this reports a
     * show_failed event with the error type and message, calls onShowFailed on every banner, and
     * returns false.
     */
    fun arePreconditionsValid(): Boolean {
        try {
            val isOnline = monitor.currentState.network.isOnline

            if (!isOnline)
                throw ShowError(ShowError.Type.OFFLINE_ADS_DISABLED)

            val isPlaybackOnlineEnabled =
                configProvider.metaConfig?.playbackOnlineEnabled ?: true

            // The offline case has already thrown, so isOnline is always true here and only
            // playbackOnlineEnabled == false reaches this.
            if (!isPlaybackOnlineEnabled && isOnline) {
                throw ShowError(ShowError.Type.ONLINE_ADS_DISABLED)
            }
        } catch (e: ShowError) {
            logger.debug("arePreconditionsValid - message = ${e.type}")
            repository.handler.showWithOptions(
                AnalyticEventMeta(
                    "show_failed",
                    mapOf(
                        "reason" to e.type.nameBeautified,
                        "detailed_reason" to e.message,
                        "segment_control_state" to null,
                    ) + (
                            AdFlowParams.AutomaticTriggerParams().buildParams()
                            )
                ),
                AdType.BANNER,
            )
            // Every banner is told, whatever its slotId, unlike the NO_AD_AVAILABLE path below.
            banners
                .forEach { it.listener.onShowFailed(currentBannerAd?.getAdInfo(), e) }
            return false
        }
        return true
    }

    // The first roll shows right away; later ones wait out the rest of the refresh interval.
    private suspend fun awaitNextRoll() {
        if (isFirstRun) {
            isFirstRun = false
            return
        }

        // Worked example with a 30000 ms interval: stopped after 10000 ms and restarted 5000 ms
        // ago gives 15000, so the wait is 15000 ms. If the total is 40000, the counters reset and
        // a full interval is waited.
        val elapsed = elapsedMillis + (System.currentTimeMillis() - lastStartTimeMillis)
        if (elapsed > refreshIntervalMillis) {
            elapsedMillis = 0L
            lastStartTimeMillis = System.currentTimeMillis()
            delay(refreshIntervalMillis)
            return
        }
        delay(refreshIntervalMillis - elapsed)
    }

    /**
     * Returns early when there are no banners, when running was already true, or when an existing
     * job is not cancelled.
     */
    fun startRolling() {
        if (banners.isEmpty())
            return
        if (running.getAndSet(true))
            return
        if (rollerJob?.isCancelled == false)
            return

        repository.handler.showWithOptions(
            AnalyticEventMeta("show_succeeded"),
            AdType.BANNER
        )
        // The baseline for awaitNextRoll's elapsed-time sum and for stopRolling's banked time.
        lastStartTimeMillis = System.currentTimeMillis()
        rollerJob = CoroutineScope(mainDispatcher).launch {
            // The loop ends when running is cleared, or on cancellation, which delay in
            // awaitNextRoll observes.
            while (true) {
                if (!running.get())
                    break

                awaitNextRoll()

                // Only these listeners get failure and impression callbacks, while content goes to
                // all banners.
                val bannersWithActualSlotId =
                    banners.filter { it.slotId == slotId }

                if (arePreconditionsValid()) {
                    val activeAds =
                        repository.session().getActive()
                    val adsEntity =
                        bannerAdPicker.selectAd(activeAds, AdFlowParams.AutomaticTriggerParams())

                    if (adsEntity == null) {
                        logger.error("showNextBannerAd - NO_AD_AVAILABLE")
                        bannersWithActualSlotId.forEach {
                            it.listener.onShowFailed(
                                null,
                                ShowError(ShowError.Type.NO_AD_AVAILABLE)
                            )
                        }
                    } else {
                        val tormeraAd = TormeraAdBase(
                            AdType.BANNER,
                            UUIDv7.generate().toString(),
                            adsEntity.ad,
                            AdFlowParams.AutomaticTriggerParams(),
                            SegmentControlState.NOT_NEEDED,
                            mapOf()
                        )

                        val data = ProductOverlayFactory.create(tormeraAd.advertising) as SubscriptionProduct

                        val imagePath = data.imageSource()
                        val title = data.productName.orEmpty()
                        val titleFallback = data.descriptionText()
                        // The asset is looked up only when the product gives an image source;
                        // otherwise image stays null.
                        val image = imagePath?.let { imageLoader.findAsset(it) }
                        val fallbackImageProvider = data.shortCtaText()

                        val adHandler = ProductAdvertiseHandler(
                            TaggedLogger(ClassNameResolver.resolve(ProductAdvertiseHandler::class.java)),
                            repository,
                            tormeraAd,
                            inAppPurchaseManager
                        )

                        // adViewListener must be set before an ad is found, or the !! throws
                        // NullPointerException.
                        val bannerAdController =
                            AdViewController(
                                adViewListener!!,
                                monitor,
                                configProvider,
                                tormeraAd,
                                Dispatchers.IO,
                                Dispatchers.Main
                            )

                        // Replaced on every roll; clicks and failure reports always use the latest
                        // ad.
                        currentBannerAd = BannerAdController(
                            adHandler,
                            bannerAdController,
                            TaggedLogger(ClassNameResolver.resolve(BannerAdController::class.java))
                        )

                        // Passing this roller as the listener routes view clicks to
                        // onAdViewClicked; buttons start IDLE.
                        val adViewContext = AdViewContext(
                            title,
                            titleFallback,
                            image,
                            ButtonState.IDLE,
                            this@BannerAdRoller,
                            fallbackImageProvider
                        )
                        banners.forEach {
                            it.adView.updateContent(adViewContext)
                        }

                        repository.handler.show(
                            AnalyticEventMeta(
                                "show_impression",
                                priority = Priority.MEDIUM
                            ),
                            tormeraAd
                        )

                        // The ad is initialized before matching listeners receive its impression.
                        currentBannerAd?.let {
                            it.initialize()

                            bannersWithActualSlotId.forEach { b ->
                                b.listener.onShowImpression(it.getAdInfo())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs and returns if there are no banners or rolling is already stopped. Otherwise it emits
     * showComplete, banks elapsed time and cancels the loop.
     */
    fun stopRolling() {
        if (banners.isEmpty()) {
            logger.error("Banner ad roller not initialised.")
            return
        }
        if (running.getAndSet(false) != true) {
            logger.error("Banner ad roller already stopped.")
            return
        }

        repository.handler.showWithOptions(
            AnalyticEventMeta.ShowEvents.showComplete(null),
            AdType.BANNER,
        )

        // Started at 1000 and stopped at 11000 adds 10000, which the next awaitNextRoll subtracts
        // from the interval.
        elapsedMillis += System.currentTimeMillis() - lastStartTimeMillis

        rollerJob?.cancel()
        rollerJob = null
    }

    /**
     * A null activity ignores the click. When online, all buttons show ONLINE_PRESSED until
     * handleClick's callback sets them back to IDLE. The online state is read once, so the
     * callback uses the value from click time.
     */
    override fun onAdViewClicked(activity: Activity?, action: AdAction, clickSource: ClickSource) {
        if (activity == null)
            return

        val isOffline = !monitor.currentState.network.isOnline

        if (!isOffline)
            banners.forEach {
                it.adView.updateButtonState(ButtonState.ONLINE_PRESSED)
            }

        currentBannerAd?.handleClick(activity, action, clickSource) {
            if (!isOffline)
                banners.forEach { b ->
                    b.adView.updateButtonState(ButtonState.IDLE)
                }
        }
    }

    /**
     * Reports a prepare event first, and returns false without rolling when preconditions fail.
     */
    override fun onStart(): Boolean {
        repository.handler.prepareWithOptions(AdType.BANNER, AdFlowParams.AutomaticTriggerParams(), null)
        if (!arePreconditionsValid())
            return false

        startRolling()
        return true
    }

    override fun onStop() {
        repository.handler.prepare(AdType.BANNER)
        stopRolling()
    }

    /**
     * Once the last view is removed, the loop is cancelled.
     */
    override fun onViewDestroyed(view: TormeraAdView) {
        banners = banners.filter { it.adView != view }
        if (banners.isEmpty()) {
            rollerJob?.cancel()
            rollerJob = null
        }
    }
}
