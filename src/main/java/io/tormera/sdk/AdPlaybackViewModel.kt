/*
 * Drives the state of a full-screen ad's playback screen and exposes it as Compose state and
 * LiveData for the UI. initialize must run first: it fills the lateinit fields, picks a rewarded
 * or interstitial show behaviour, starts a watchdog timer and attaches the player. onResize then
 * receives time and total, fires one progress event per call, and at the first one drops the
 * watchdog. close, markEnded and onSkipped move the screen to the endscreen through stopPlayback,
 * which starts the auto-close countdown and refreshes the product image. onCleared undoes the
 * registration and releases the player and behaviour.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * mainDispatcher runs every coroutine this model launches, including those started from timer
 * callbacks, so tests can pass their own dispatcher.
 */
internal class AdPlaybackViewModel(
    val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
) : ViewModel(), AdView {

    val logger = TaggedLogger(ClassNameResolver.resolve(AdPlaybackViewModel::class.java))

    val isBusy = mutableStateOf(false)
    val isOverlayVisible = mutableStateOf(false)
    val isEnding = mutableStateOf(false)
    val isAutoCloseReady = mutableStateOf(false)
    val isSkipEnabled = mutableStateOf(false)
    /**
     * Stays null unless the player is a VideoPlayer, and toggleMute does nothing while it is null.
     */
    val isMuted = mutableStateOf<Boolean?>(null)
    val isEndscreenActive = mutableStateOf(false)
    val isSkippable = mutableStateOf(false)
    val screenState = mutableStateOf(ScreenState.PLAYBACK)
    val isLaterPending = mutableStateOf(false)
    /**
     * Only the first error is kept; showError drops any later one while a value is set.
     */
    val showError = MutableLiveData<ShowError>()
    /**
     * Emitted by close only when canClose allows the screen to go.
     */
    val finishEvent = MutableLiveData<Unit>()
    val currentTime = mutableStateOf(0f)
    val duration = mutableStateOf(0f)
    val playbackProgress = mutableStateOf(0f)
    /**
     * Starts at 1 and only ever drops, to the smallest total that onResize has seen.
     */
    val shortestDuration = mutableStateOf(1f)
    /**
     * Set in onAppStateChanged to the opposite of isSkippable, so it is true while the app is in
     * the foreground but offline.
     */
    val isRewardGranted = MutableStateFlow(false)

    /**
     * Watchdog that reports a playback error if no progress arrives in time; it is set to null at
     * the START event.
     */
    private var playbackTimer: PausableCountdownTimer? = null
    /**
     * Built on first use by startAutoClose and resumed, not rebuilt, on later calls.
     */
    private var autoCloseTimer: PausableCountdownTimer? = null
    /**
     * Counts the progress events already sent, from 0 to 4; each event needs the step before it.
     */
    private var quartileStep = 0
    var skipOffered = false
    var skipDelayMillis = 0L
    private var fullscreenCtaEnabled = false
    private var closeRequested = false
    /**
     * Set by onSkipped; it stops stopPlayback from dismissing the behaviour and lets canClose
     * return true for type-2 ads.
     */
    private var skipAborted = false

    private lateinit var adId: String
    lateinit var communication: AdActivityCommunication
    lateinit var adPlayer: AdComposeHost
    private lateinit var monitorToken: ObserverRegistry.Subscription
    lateinit var fullscreenBehaviour: FullscreenBehaviour
    private lateinit var skipEnabledTimer: PausableCountdownTimer
    /**
     * Created by updateProductMeta during initialize; reading getProductMeta before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _productMeta: MutableState<ProductImage>
    /**
     * While false, a foreground change still pauses the ad instead of resuming it.
     */
    var playbackEnabled = false

    /**
     * Binds the model to the shown ad: its player, its show behaviour (rewarded or interstitial),
     * the timers the config sets, and the app state; then the player starts.
     */
    fun initialize(activity: Activity, communication: AdActivityCommunication) {
        // A second call returns at once, so timers and the monitor registration are made only once
        // per model.
        if (::communication.isInitialized) return
        this.communication = communication
        val ad = communication.ad
        adId = ad.advertising.id
        adPlayer = ad.player
        val context = BehaviourContext(
            communication.monitor, communication.configProvider, ad, Dispatchers.IO, mainDispatcher,
            communication.listener, communication.onlineMonetizationManager,
        )
        fullscreenBehaviour = if (ad.adType == AdType.REWARDED) {
            RewardedAdShow(context, TaggedLogger(ClassNameResolver.resolve(RewardedAdShow::class.java)))
        } else {
            InterstitialAdShow(context, TaggedLogger(ClassNameResolver.resolve(InterstitialAdShow::class.java)))
        }
        val meta = communication.configProvider.metaConfig
        val rewarded = ad.adType == AdType.REWARDED
        // Missing config falls back to 5 seconds; for example, a rewarded ad with no meta config
        // gets skipDelayMillis = 5000.
        val skipDelaySeconds = (if (rewarded) meta?.playbackSkipRewardedDelaySeconds else meta?.playbackSkipInterstitialDelaySeconds) ?: 5
        skipOffered = (if (rewarded) meta?.playbackSkipRewardedLoadingEnabled else meta?.playbackSkipInterstitialLoadingEnabled) ?: false
        skipDelayMillis = skipDelaySeconds * 1000L
        fullscreenCtaEnabled = meta?.fullscreenCtaEnabled ?: false
        // Not started here; onStart resumes it, and pauseAd and pausePlayback pause and resume it.
        skipEnabledTimer = PausableCountdownTimer(
            countdownMs = skipDelaySeconds * 1000L,
            onFinish = { CoroutineScope(mainDispatcher).launch { ReadyStateSetter(this@AdPlaybackViewModel)() } },
        )
        // Counts down from the configured seconds (10 by default) right away; if it is not paused
        // before reaching zero, it reports MEDIA_PLAYER_ERROR on the main dispatcher.
        playbackTimer = PausableCountdownTimer(
            countdownMs = (meta?.playbackUnresponsiveTimerSeconds ?: 10) * 1000L,
            onFinish = { CoroutineScope(mainDispatcher).launch { showError(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "Playback did not start")) } },
        ).also { it.resume() }
        if (adPlayer is VideoPlayer) isMuted.value = false
        // Needs fullscreenBehaviour, so it must come after the behaviour is chosen above; it also
        // creates _productMeta.
        updateProductMeta()
        // Kept so onCleared can block this registration.
        monitorToken = communication.monitor.register(StateChangeHandler(this))
        // Comes last, after all timers and state are ready for the player's callbacks.
        adPlayer.attach(this, activity)
    }

    /**
     * Background, or foreground with playback disabled, pauses both the watchdog and the ad; only
     * an enabled foreground resumes them, and playback resumes only when the network is connected.
     */
    suspend fun onAppStateChanged(state: BreathState) {
        if (state.app.type != AppStateMonitor.State.Visibility.FOREGROUND) {
            logger.v("Playback - app is in background")
            playbackTimer?.pause()
            pauseAd()
        } else if (!playbackEnabled) {
            logger.v("Playback - app is in foreground, but playback is not enabled")
            playbackTimer?.pause()
            pauseAd()
        } else {
            playbackTimer?.resume()
            isSkippable.value = state.network.isConnected
            isRewardGranted.value = !isSkippable.value
            if (state.network.isConnected) resumePlayback()
        }
    }

    fun onActivityStarted(activity: Activity) {
        logger.v("onActivityStarted - advertising = ${communication.ad.advertising}")
        // With no config, reopenAfterPurchase defaults to true, so the screen ends and the
        // activity finishes.
        val reopenAfterPurchase = communication.configProvider.metaConfig
            ?.playbackCloseAfterPurchaseEnabled
            ?: true
        if (!reopenAfterPurchase) {
            logger.v("onActivityStarted - reopen after purchase is disabled")
        } else {
            logger.v("Playback - activity is started, closing")
            markEnded()
            finishActivity(activity)
        }
    }

    /**
     * After the endscreen shows, this does nothing. With mute-by-default on, isMuted is forced to
     * false and then toggled to true, so the player always gets setVisible(true).
     */
    override fun onStart() {
        if (isEndscreenActive.value) return
        skipEnabledTimer.resume()
        if (communication.configProvider.metaConfig?.playbackMuteByDefaultEnabled ?: false) {
            isMuted.value = false
            toggleMute()
        }
    }

    /**
     * The endscreen flag makes this run once: showComplete is sent, playback stops, and finish is
     * signalled only if canClose agrees.
     */
    override fun close() {
        if (isEndscreenActive.value) return
        logger.v("onFinish - adId = $adId")
        isEndscreenActive.value = true

        AnalyticsEvent.EventSender.send(
            handler = communication.repository.handler,
            event = AnalyticEventMeta.ShowEvents.showComplete(),
            ad = communication.ad,
        )

        stopPlayback()
        if (canClose()) finishEvent.value = Unit
    }

    /**
     * Updates are ignored once the endscreen is active, so late player callbacks change neither
     * the progress nor the events.
     */
    override fun onResize(time: Float, total: Float) {
        if (isEndscreenActive.value) return
        currentTime.value = time
        duration.value = total
        if (total < shortestDuration.value) shortestDuration.value = total
        playbackProgress.value = time

        // Progress ratio rounded to two decimals
        var factor = 1.0
        // Rounds to two decimals. Example: time 2.9, total 12 gives 0.2417, then 24.17, rounded to
        // 24, so 0.24, which is still below the first quartile.
        repeat(2) { factor *= 10 }
        val percent = Math.rint((time / total).toDouble() * factor) / factor
        val ad = communication.ad
        val handlerProvider = communication.repository
        // At most one event fires per call. A jump from 0 straight to 0.8 fires START now, then
        // FIRST_QUARTILE, MIDPOINT and THIRD_QUARTILE on the next three calls.
        val progressEvent = when {
            quartileStep == 0 && percent > 0.0 -> VideoProgressEvent.START.also {
                quartileStep++
            }
            quartileStep == 1 && percent >= 0.25 -> VideoProgressEvent.FIRST_QUARTILE.also {
                quartileStep++
            }
            quartileStep == 2 && percent >= 0.50 -> VideoProgressEvent.MIDPOINT.also {
                quartileStep++
            }
            quartileStep == 3 && percent >= 0.75 -> VideoProgressEvent.THIRD_QUARTILE.also {
                quartileStep++
            }
            else -> null
        }

        if (progressEvent != null) {
            logger.v("onPlaying - ${progressEvent.name}")
            AnalyticsEvent.EventSender.send(
                handler = handlerProvider.handler,
                event = when (progressEvent.trackingEvent) {
                    // Only the START event is sent with MEDIUM priority; the others use the
                    // default of AnalyticEventMeta.
                    TrackingEventType.START -> AnalyticEventMeta(
                        name = "playback_${progressEvent.trackingEvent.name.lowercase()}",
                        priority = Priority.MEDIUM,
                    )
                    else -> AnalyticEventMeta(name = "playback_${progressEvent.trackingEvent.name.lowercase()}")
                },
                ad = ad,
            )
            // The app listener gets the same step, with its tracking type name in lower case as
            // eventType.
            communication.listener.onShowPlaybackEvent(
                with(ad) {
                    TormeraAdEventInfo(
                        adId = advertising.id,
                        impressionId = objectId,
                        adType = adType.name,
                        productId = ProductOverlayFactory.create(advertising).identifier(),
                        campaignId = advertising.campaignId,
                        eventType = progressEvent.trackingEvent.name.lowercase(),
                        gameProductId = advertising.inAppPurchase.gameProductId,
                        externalId = advertising.inAppPurchase.externalId,
                    )
                }
            )
            // The first progress proves playback started, so the watchdog is paused and dropped
            // before it can report an error, and the purchase-result handler is installed only
            // from here on.
            if (progressEvent == VideoProgressEvent.START) {
                playbackTimer?.pause()
                playbackTimer = null
                fullscreenBehaviour.setActionHandler { activity, result ->
                    if (result.success) onActivityStarted(activity)
                }
            }
        }
    }

    private fun finishActivity(activity: Activity) {
        closeRequested = true
        activity.finish()
    }

    /**
     * Ignored during the 2-second window after a previous open or CTA. Online, a new window
     * starts; offline, the overlay shows and the ad pauses.
     */
    override fun open(activity: Activity, action: AdAction) {
        if (isLaterPending.value) {
            logger.v("Ignored onOpen - isLaterPending")
            return
        }
        val state = screenState.value
        logger.v("Playback - open: adId = $adId, state = $state")
        // Clicks during playback count as OVERLAY; clicks on any other screen state count as
        // ENDSCREEN.
        val format = if (state == ScreenState.PLAYBACK) ClickSource.OVERLAY else ClickSource.ENDSCREEN
        fullscreenBehaviour.show(activity, action, format, ActivityResultHandler(this, activity))

        if (isSkippable.value) {
            startLaterDelay()
        } else {
            logger.v("Skipping overlay - not online")
            isOverlayVisible.value = true
            pauseAd()
        }
    }

    override fun showError(showError: ShowError) {
        logger.v("Playback - showError: adId = $adId, ${showError.type} ${showError.message}")
        if (this.showError.value != null) {
            logger.v("Playback - showError: error already set")
            return
        }
        this.showError.value = showError
        // Runs only for the first error that is stored.
        adPlayer.prepare()
    }

    /**
     * Hides the overlay first, because isBusy counts the overlay and would otherwise block
     * pausePlayback.
     */
    fun resumePlayback() {
        logger.v("Playback - resumePlayback")
        isOverlayVisible.value = false
        pausePlayback()
    }

    /**
     * Online, the activity finishes at once; offline, the close is recorded and the behaviour is
     * shown with the AUTO source instead.
     */
    fun onCloseClick(activity: Activity) {
        logger.v("onCloseClick - adId = $adId")
        if (isSkippable.value) {
            finishActivity(activity)
        } else {
            logger.v("onLaterClick - adId = $adId")
            closeRequested = true
            fullscreenBehaviour.show(activity, ClickSource.AUTO)
        }
    }

    /**
     * Returns without showing anything when the CTA is disabled in config, the ad's advertising
     * type is 2, or a 2-second window is running.
     */
    fun showFullscreenCta(activity: Activity, action: AdAction) {
        if (!fullscreenCtaEnabled) return
        if (communication.ad.advertising.type == 2) return
        if (isLaterPending.value) {
            logger.v("Fullscreen CTA - isLaterPending")
            return
        }
        val productMeta = getProductMeta().value
        val format = when (screenState.value) {
            ScreenState.ENDSCREEN -> ClickSource.FULLSCREEN_CTA_ENDSCREEN
            else -> ClickSource.FULLSCREEN_CTA_VIDEO
        }
        fullscreenBehaviour.show(activity, action, format, ActivityResultHandler(this, activity))

        if (isSkippable.value) {
            startLaterDelay()
        } else {
            logger.v("Skipping overlay - not online")
            isOverlayVisible.value = true
            pauseAd()
        }
    }

    /**
     * Clearing isBusy here lets a later pausePlayback proceed.
     */
    fun markEnded() {
        logger.v("Playback - markEnded")
        isEndscreenActive.value = true
        isBusy.value = false
        stopPlayback()
    }

    // Opens the system settings screen, then hides the overlay after a short delay
    fun openSettings(activity: Activity) {
        CoroutineScope(mainDispatcher).launch {
            activity.startActivity(Intent("android.settings.SETTINGS"))
            delay(400L)
            isOverlayVisible.value = false
        }
    }

    fun getProductMeta(): State<ProductImage> {
        return _productMeta
    }

    /**
     * skipAborted is set before markEnded, so stopPlayback skips dismiss and canClose can return
     * true; the activity finishes only when the behaviour is not ready.
     */
    fun onSkipped(activity: Activity) {
        logger.v("Playback - onSkipped")

        AnalyticsEvent.EventSender.send(
            handler = communication.repository.handler,
            event = AnalyticEventMeta(
                "show_aborted",
                mapOf("reason" to ShowError.Type.SKIPPED.nameBeautified),
            ),
            ad = communication.ad,
        )

        skipAborted = true
        markEnded()
        if (!fullscreenBehaviour.isReady) finishActivity(activity)
    }

    /**
     * Needs skip to be enabled and the screen still in playback. After at least 30000 ms on the
     * skip timer, the screen ends directly; otherwise a listener waits for the behaviour's
     * command.
     */
    fun onSkipTimer(activity: Activity) {
        logger.v("Playback - onSkipTimer")
        if (!isSkipEnabled.value) return
        if (screenState.value == ScreenState.ENDSCREEN) return
        if (skipEnabledTimer.elapsedMs >= 1000L * 30) {
            markEnded()
            if (!fullscreenBehaviour.isReady) finishActivity(activity)
            return
        }
        fullscreenBehaviour.addListener {
            when (it) {
                PlayerCommand.SKIP_TO_COMPLETION -> onSkipped(activity)
                // Marking busy makes pausePlayback refuse to run until markEnded clears the flag.
                PlayerCommand.PAUSE_AD -> {
                    pauseAd()
                    isBusy.value = true
                }
            }
        }
    }

    /**
     * Example: behaviour not ready, type-2 ad, not skipped gives false; the same ad after
     * onSkipped gives true.
     */
    fun canClose(): Boolean {
        return when {
            fullscreenBehaviour.isReady -> false
            !skipAborted && communication.ad.advertising.type == 2 -> false
            else -> true
        }
    }

    /**
     * Order matters: auto-close starts first, then updateProductMeta sees the new endscreen flag
     * and may switch screenState to ENDSCREEN.
     */
    private fun stopPlayback() {
        logger.v("Playback - stopPlayback")
        startAutoClose()
        updateProductMeta()
        if (!skipAborted) fullscreenBehaviour.dismiss()
    }

    /**
     * True when any one of the three flags is set.
     */
    fun isBusy(): Boolean {
        return isBusy.value
            || isOverlayVisible.value
            || isEnding.value
    }

    fun pauseAd() {
        logger.v("Playback - pauseAd")
        adPlayer.pause()
        skipEnabledTimer.pause()
        // The auto-close countdown pauses only while the endscreen is active.
        if (isEndscreenActive.value) autoCloseTimer?.pause()
    }

    private fun startAutoClose() {
        autoCloseTimer?.let {
            it.resume()
            return
        }

        // Connectivity is read only when the timer is built. Example: offline with no config gives
        // 1 second, so isAutoCloseReady turns true after 1000 ms.
        val delay = when {
            isSkippable.value -> communication.configProvider.metaConfig?.adCompletionCloseDelaySeconds ?: 5
            else -> communication.configProvider.metaConfig?.adCompletionOfflineCloseDelaySeconds ?: 1
        }

        autoCloseTimer = PausableCountdownTimer(
            countdownMs = delay * 1000L,
            onFinish = { isAutoCloseReady.value = true },
        ).also { it.resume() }
    }

    fun toggleMute() {
        logger.v("Playback - toggleMute")
        if (isMuted.value == null) return
        // The new value is passed straight to setVisible, so true goes to the player whenever the
        // ad becomes muted.
        isMuted.value = !isMuted.value!!
        adPlayer.setVisible(isMuted.value!!)
    }

    fun pausePlayback() {
        logger.v("Playback - pausePlayback")
        when {
            // When busy it only logs. Otherwise it calls destroy on the player and resumes the
            // skip timer, and on the endscreen it also starts or resumes auto-close.
            isBusy() -> logger.v("Can't resume - isBusy = ${isBusy()}")
            else -> {
                adPlayer.destroy()
                skipEnabledTimer.resume()
                if (isEndscreenActive.value) startAutoClose()
            }
        }
    }

    /**
     * For 2 seconds, open and showFullscreenCta return early, which stops one tap from opening the
     * behaviour twice.
     */
    private fun startLaterDelay() {
        isLaterPending.value = true
        CoroutineScope(mainDispatcher).launch {
            delay(2000L)
            isLaterPending.value = false
        }
    }

    private fun updateProductMeta() {
        // When the endscreen is active and canClose is true, screenState keeps its old value; in
        // every other case it follows the endscreen flag.
        if (!isEndscreenActive.value || !canClose()) {
            screenState.value = if (isEndscreenActive.value) {
                ScreenState.ENDSCREEN
            } else {
                ScreenState.PLAYBACK
            }
        }
        val productMeta = fullscreenBehaviour.getSession().let { overlay ->
            ProductImage(overlay.loadImage(communication.imageLoader), overlay)
        }
        // The first call creates the state holder, and later calls set its value, so Compose
        // observers of getProductMeta see the change.
        if (::_productMeta.isInitialized) this._productMeta.value = productMeta
        else this._productMeta = mutableStateOf(
            productMeta,
        )
    }

    /**
     * The privacy page has opened over the ad: its dialog goes after a moment and playback goes on.
     */
    suspend fun onBrowserOpened() {
        HideLoadingAfterDelay(this).hide()
    }

    override fun onCleared() {
        super.onCleared()
        // If initialize never ran, there is nothing to release, and touching the lateinit fields
        // would throw.
        if (!::communication.isInitialized) return
        adPlayer.prepare()
        monitorToken.block()
        fullscreenBehaviour.release()
    }
}
