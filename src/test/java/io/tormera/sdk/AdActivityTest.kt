/*
 * Drives AdActivity end to end under Robolectric with a paused main looper. start() builds a
 * one-ad show around a VideoPlayer whose file ShadowMediaPlayer reports as 4000 ms. It registers
 * the show's AdActivityCommunication in AdCommunicationRegistry and launches the activity with
 * that id, while play() advances the looper clock in 100 ms steps. The listener and the
 * monetization handler record into heard and clicks, which tests compare in order. Because the
 * SDK's components outlive each test, tearDown stops the monitor, clears the shared meta and
 * deletes every stored event.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.DisplayCutoutCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ProcessLifecycleOwner
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.open.ads.AdActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

/**
 * The fullscreen ad: AdActivity plays the stored video to its end screen with the product's icon and tells
 * the show's listener how it ended.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdActivityTest {
    /**
     * Serves the product icons; start() points the icon URL at its address under /assets/.
     */
    @get:Rule
    val standIn = StandInServer()
    private val context = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<String>()
    private val clicks = mutableListOf<String>()
    private lateinit var video: File
    private lateinit var monitor: BreathMonitor

    /**
     * Each callback becomes a short string, so a test can check the exact order, e.g. four
     * playback events, then reward, then completed ad-1.
     */
    private val listener = object : ShowListener {
        override fun onShowImpression(adInfo: TormeraAdInfo) { heard += "impression" }
        override fun onShowCompleted(adInfo: TormeraAdInfo) { heard += "completed ${adInfo.adId}" }
        override fun onShowFailed(info: TormeraAdInfo?, error: ShowError) { heard += "failed ${error.type}" }
        override fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward) { heard += "reward" }
        override fun onShowAction(adEventInfo: TormeraAdEventInfo) { heard += "action ${adEventInfo.eventType}" }
        override fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo) { heard += "playback ${adEventInfo.eventType}" }
    }

    /** The product's click: the purchases are not part of this show; the buyer cancels. */
    private val monetization = object : OnlineMonetizationHandler {
        override fun onlineMonetizationOpportunity() {}
        // Logs each action as its value and source, such as tap ENDSCREEN, then completes it as
        // Canceled at once, so no purchase result reaches the show.
        override fun onlineMonetizationAction(activity: Activity, action: AdAction, format: ClickSource?, completion: (ShowResult) -> Unit) {
            clicks += "${action.value} $format"
            completion(ShowResult.Canceled)
        }
    }

    @Before
    fun setUp() {
        // Only the path matters: ShadowMediaPlayer plays whatever addMediaInfo registers for it,
        // here 4000 ms with no preparation delay.
        video = File(context.cacheDir, "video-1.mp4").apply { writeText("video") }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(4000, 0))
    }

    /** The product icons as the manifest sync leaves them: the given one loaded from the stand-in. */
    private fun images(icon: String) = ImageLoaderImpl(ComponentProvider.httpClient(context),
        ImageFileCache(FileSystem(context, TaggedLogger("FileSystem")), TaggedLogger("ImageFileCache")), TaggedLogger("ImageLoaderImpl"))
        .apply { runBlocking { loadAsset(icon) } }

    /** The SDK's components live as long as the process: the stored events go with this test. */
    @After
    fun tearDown() = runBlocking {
        // Guarded because the cutout test never calls start(), which leaves monitor unset.
        if (::monitor.isInitialized) monitor.stop()
        // Drops the meta that the fullscreen CTA test sets, so the flag does not carry into later
        // tests.
        StateHolder.getInstance().reference.set(null)
        // Runs any posted main-thread work before the stored events are read and removed.
        shadowOf(Looper.getMainLooper()).idle()
        val handler = ComponentProvider.eventComponent(context).handler
        // Removes every stored event by id, so storedEvents in the next test sees only that test's
        // events.
        handler.removeByIds(handler.fetchItems().map { it.id })
    }

    private fun ad(adType: AdType, html: String?, icon: String): PlayerAdBase {
        // The amount is in millionths of the currency, matching the 1,99 € text: 1.99 × 1,000,000
        // = 1_990_000.
        val phase = ProductPhase("1,99 €", 1_990_000, "EUR", RecurrenceType.NON_RECURRING, null, null)
        val product = Product.OfferProduct("gems_100", ProductType.CONSUMABLE, null, "A bag of gems", "100 gems", "Shiny",
            listOf(Offer(null, null, null, listOf(phase))), "1,99 €", "EUR", icon, null)
        // Duration 4 matches the 4000 ms the shadow player reports. The asset names only the file,
        // while the player below gets the full path.
        val ad = Ad("ad-1", 1, "video/mp4", 4, AdvertisingSource("h", "m", "l"), AdvertisingConfig(1.0, null, null, false),
            AdvertisingAuction(1.0, 1, "android"), product, "campaign-1", false, true, Ad.Asset.Path(video.name), null, null)
        // Dispatchers.Main puts the player's callbacks on the paused main looper, so they run only
        // as play() advances it.
        val player = VideoPlayer(video.path, TaggedLogger("VideoPlayer"), Dispatchers.Main)
        // The html argument is passed on as the ad's overlay path, which AdActivity reads as text;
        // when it is null, AdActivity passes null on.
        return PlayerAdBase(adType, "impression-1", ad, player, AdFlowParams.AutomaticTriggerParams(), null, emptyMap(), html)
    }

    /**
     * Returns the controller, already taken through create, start and resume by setup(), plus the
     * event session whose stored events tests read.
     */
    private fun start(adType: AdType, html: String? = null, online: Boolean = true, iconFile: String = "icon.png"):
        Pair<org.robolectric.android.controller.ActivityController<AdActivity>, AdsSession> {
        val icon = "${standIn.server.address()}/assets/$iconFile"
        val session = ComponentProvider.eventComponent(context)
        val appState = AppStateMonitor(TaggedLogger("AppStateMonitor"), Dispatchers.Main, ProcessLifecycleOwner.get())
        // The offline tests start on a network without internet, and reconnect() later reports
        // internet on that same network.
        joinWifi(withInternet = online)
        // Kept in a field so tearDown can stop it after each test.
        monitor = BreathMonitor(SystemClock.elapsedRealtime(), ComponentProvider.batteryMonitor(context),
            NetworkMonitor(context, TaggedLogger("NetworkMonitor")), appState, session.handler, TaggedLogger("BreathMonitor"))
        monitor.start()
        val communication = AdActivityCommunication(ad(adType, html, icon), listener, session, ComponentProvider.storage(context),
            monetization, monitor, ComponentProvider.configProvider(context), images(icon), "show-1")
        // AdActivity finds the communication by the id in its intent; if it is unregistered,
        // findByIntent throws and onCreate finishes at once.
        AdCommunicationRegistry.communications[communication.id] = communication
        val intent = Intent(context, AdActivity::class.java).putExtra("AD_ACTIVITY_ID_INTENT_KEY", communication.id)
        return Robolectric.buildActivity(AdActivity::class.java, intent).setup() to session
    }

    /** Runs the main thread for the given time, while the player's progress thread reports. */
    private fun play(millis: Long) {
        // Runs millis / 100 steps of 100 ms: play(4500) runs 45 steps, and any remainder under 100
        // ms is dropped, so play(150) advances only 100 ms.
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The looper clock is fake, so this real sleep is what gives threads outside it time
            // to post before the next step.
            Thread.sleep(15)
        }
        // Runs whatever is already due without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The end screen's image reports Loaded Dynamic Image once its icon is available, and Default
     * Dynamic Image when the download fails.
     */
    private fun imageDescriptions(activity: Activity) = nodes(activity).flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun storedEvents(session: AdsSession) = runBlocking { session.handler.fetchItems() }.map { it.name }

    @Test
    fun rewardedVideoPlaysToItsEndScreenAndRewardsOnClose() {
        val (controller, session) = start(AdType.REWARDED)
        val activity = controller.get()
        play(500)
        // Half a second in, the fullscreen area and the mute and info buttons are on screen.
        assertTrue(tags(activity).containsAll(listOf("adFullscreenArea_AdActivity", "mute_AdActivity", "infoButton_AdActivity")))
        click(activity, "mute_AdActivity")
        // Muting reaches the underlying MediaPlayer: the shadow records a left volume of 0.
        assertEquals(0f, shadowOf(activity.viewModelPlayer().player!!).leftVolume)

        // Another 4.5 s takes the 4 s video past its end. Only the start and quartile events are
        // heard so far, since the end is reported when the activity is destroyed.
        play(4500)
        assertEquals(listOf("playback start", "playback first_quartile", "playback midpoint", "playback third_quartile"), heard)
        assertTrue(tags(activity).contains("endScreen_AdActivity"))
        assertTrue(imageDescriptions(activity).contains("Loaded Dynamic Image"))
        assertFalse(activity.isFinishing)

        // The end screen's buy button reaches the monetization handler as a tap with source
        // ENDSCREEN.
        click(activity, "endScreenBuyButton_AdActivity")
        play(100)
        assertEquals(listOf("tap ENDSCREEN"), clicks)

        play(5000)
        click(activity, "close_AdActivity")
        assertTrue(activity.isFinishing)
        // onDestroy runs with isFinishing true, which is when AdActivity tells the listener how
        // the show ended and unregisters the communication.
        controller.pause().stop().destroy()
        // drop(4) skips the four playback events; the reward comes before completed.
        assertEquals(listOf("reward", "completed ad-1"), heard.drop(4))
        val stored = storedEvents(session)
        // stored.toString() is the failure message, listing the event names that were kept.
        assertTrue(stored.toString(), stored.containsAll(listOf("playback_first_quartile", "playback_midpoint", "show_complete")))
    }

    @Test
    fun anIconTheServerDoesNotHaveLeavesThePlaceholderOnTheEndScreen() {
        // The server has no missing.png, so the download fails and the end screen keeps its
        // placeholder image.
        val (controller, _) = start(AdType.REWARDED, iconFile = "missing.png")
        play(4500)
        assertTrue(imageDescriptions(controller.get()).contains("Default Dynamic Image"))
        controller.pause().stop().destroy()
    }

    @Test
    fun aSkipEndsWithoutTheRewardAndARewardedAdAsksFirst() {
        // Registering the same path again makes it a 20 s video, so it is still playing when skip
        // is tapped at 5.5 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(20_000, 0))
        for (adType in listOf(AdType.REWARDED, AdType.INTERSTITIAL)) {
            // Cleared so that each ad type's last callback is checked on its own.
            heard.clear()
            val (controller, session) = start(adType)
            val activity = controller.get()
            play(1000)
            // At 1 s the skip button is not shown yet; by 5.5 s it is.
            assertFalse(tags(activity).contains("skip_AdActivity"))
            play(4500)
            click(activity, "skip_AdActivity")
            // For rewarded ads, the first skip opens a dialog whose confirm button closes it and
            // lets the video go on. A second skip, answered with dismiss, reaches the end screen.
            if (adType == AdType.REWARDED) {
                click(activity, "confirm_AdActivity")
                assertFalse(tags(activity).contains("confirm_AdActivity"))
                click(activity, "skip_AdActivity")
                click(activity, "dismiss_AdActivity")
            }
            assertFalse(tags(activity).contains("confirm_AdActivity"))
            assertTrue(tags(activity).contains("endScreen_AdActivity"))

            play(5000)
            click(activity, "close_AdActivity")
            controller.pause().stop().destroy()
            // Both ad types end as completed, with no reward, and store show_aborted.
            assertEquals("completed ad-1", heard.last())
            assertFalse(heard.contains("reward"))
            assertTrue(storedEvents(session).contains("show_aborted"))
        }
    }

    @Test
    fun aPlayerErrorEndsTheShowAsFailed() {
        val (controller, _) = start(AdType.REWARDED)
        play(500)
        // what 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN and extra -1004 is MEDIA_ERROR_IO; the view
        // model's showError then makes AdActivity finish.
        shadowOf(controller.get().viewModelPlayer().player!!).invokeErrorListener(1, -1004)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // Exactly one failure is heard, passed on by onDestroy from the view model's showError
        // value.
        assertEquals(listOf("failed MEDIA_PLAYER_ERROR"), heard.filter { it.startsWith("failed") })
    }

    /**
     * ViewModelProvider returns the same instance the activity created, so this reaches its live
     * player.
     */
    private fun AdActivity.viewModelPlayer() =
        androidx.lifecycle.ViewModelProvider(this)[AdPlaybackViewModel::class.java].adPlayer as VideoPlayer

    @Test
    fun theHtmlOverlayIsRenderedFromTheShowAndItsPageClosesTheAd() {
        val page = File(context.cacheDir, "overlay.html").apply { writeText("<html><body>overlay</body></html>") }
        val (controller, _) = start(AdType.REWARDED, page.path)
        val activity = controller.get()
        play(200)
        // Collects the view tree depth first, each view before its children.
        fun views(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
        // single() fails unless exactly one WebView is in the window.
        val webView = views(activity.window.decorView).filterIsInstance<android.webkit.WebView>().single()
        // The overlay is loaded as a string with a base URL rather than from its path, because
        // AdActivity reads the file itself.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("overlay"))
        // The page sends its JSON messages, each with an action, through the object registered
        // under this name.
        val bridge = shadowOf(webView).getJavascriptInterface("TormeraPlaybackBridge") as PlaybackRenderer.MessageBridge
        // Idles after each message, so the reply script has been evaluated before the check.
        fun post(message: String) {
            bridge.postMessage(message)
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun rendered() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
        post("""{"action":"ready"}""")
        // rendered() doubles as the assertion message, so a failure shows the script.
        assertTrue(rendered(), rendered().startsWith("window.tormeraPlayback.render(") && rendered().contains(""""screen":"player""""))
        // Answering the evaluation callback lets the show go on; with the overlay, the Compose
        // mute button is not shown.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertFalse(tags(activity).contains("mute_AdActivity"))

        // 200 + 9500 ms is well past the 4 s video, so the latest render shows the end screen with
        // close visible.
        play(9500)
        assertTrue(rendered(), rendered().contains(""""screen":"endscreen"""") && rendered().contains(""""close_visible":true"""))
        // The page's close message finishes the activity, and the rewarded show pays the reward
        // before completing.
        post("""{"action":"close"}""")
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(listOf("reward", "completed ad-1"), heard.takeLast(2))
    }

    @Test
    fun offlineTheProductWaitsForTheNetworkBehindItsDialog() {
        val (controller, _) = start(AdType.REWARDED, online = false)
        val activity = controller.get()
        play(4500)
        // Offline, the buy tap does not reach the handler; a dialog with a dismiss button opens
        // instead.
        click(activity, "endScreenBuyButton_AdActivity")
        play(100)
        assertEquals(emptyList<String>(), clicks)
        assertTrue(tags(activity).contains("dismiss_AdActivity"))
        click(activity, "dismiss_AdActivity")
        // Dismissing closes the dialog, but the click is kept and delivered once internet returns.
        assertFalse(tags(activity).contains("dismiss_AdActivity"))

        // The network comes back: the held click reaches the product.
        reconnect()
        play(500)
        assertEquals(listOf("tap ENDSCREEN"), clicks)
        controller.pause().stop().destroy()
    }

    /** The network comes back, as the system reports it. */
    private fun reconnect() {
        // activeNetwork!! needs the network that joinWifi set up; only its capabilities change
        // here.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Every callback registered with ConnectivityManager hears that the active network now has
        // internet.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, online) }
    }

    @Test
    fun offlineAVideoLeftAndReturnedToStaysPausedUntilTheNetworkIsBack() {
        val (controller, _) = start(AdType.REWARDED, online = false)
        play(1000)
        // Pausing and resuming the activity while offline: on resume the video stays stopped until
        // internet is reported.
        controller.pause()
        play(100)
        controller.resume()
        play(500)
        assertFalse(controller.get().viewModelPlayer().player!!.isPlaying)
        reconnect()
        play(500)
        assertTrue(controller.get().viewModelPlayer().player!!.isPlaying)
        controller.pause().stop().destroy()
    }

    @Test
    fun onlyATapInTheVideosLowerRightQuarterOpensTheFullscreenProduct() {
        // Turns the fullscreen CTA on through the shared meta, parsed from JSON the way the SDK
        // reads it; tearDown clears it again.
        StateHolder.getInstance().reference.set(ComponentProvider.gson.fromJson("""{"is_fullscreen_cta_enabled":true}""", MetaDTO::class.java))
        val (controller, _) = start(AdType.REWARDED)
        val activity = controller.get()
        play(500)
        // single() also checks that exactly one node carries this tag.
        val area = nodes(activity).single { it.config.getOrNull(SemanticsProperties.TestTag) == "adFullscreenArea_AdActivity" }
        fun tap(x: Float, y: Float) {
            // Down and up at the same point, 50 ms apart, make a tap.
            val time = SystemClock.uptimeMillis()
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
            play(100)
        }
        val bounds = area.boundsInWindow
        // A quarter across and down lands in the upper-left quarter, three quarters in the
        // lower-right: for a 400 × 800 area at 0,0, the taps land at 100,200 and 300,600.
        tap(bounds.left + bounds.width / 4, bounds.top + bounds.height / 4)
        assertEquals(emptyList<String>(), clicks)
        tap(bounds.left + bounds.width * 3 / 4, bounds.top + bounds.height * 3 / 4)
        assertEquals(listOf("click FULLSCREEN_CTA_VIDEO"), clicks)
        controller.pause().stop().destroy()
    }

    @Test
    fun aCutoutPadsTheSideItOverlapsByTheOverlapAndTheDefaultOnce() {
        // A plain activity is enough to provide a window for the cutout layout.
        val activity = Robolectric.buildActivity(Activity::class.java, Intent().putExtra("pAOKCM", 1)).setup().get()
        val layout = CutoutLayout().apply { enableCutoutMode(activity) }
        // Safe insets of 100 on the right, and one bounding rectangle from 0,0 to 100,60 in the
        // top-left corner.
        val cutout = DisplayCutoutCompat(Rect(0, 0, 100, 0), listOf(Rect(0, 0, 100, 60)))
        ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, WindowInsetsCompat.Builder().setDisplayCutout(cutout).build())
        // The area starts at x 50 and the cutout ends at x 100, a 50 px overlap. Adding the
        // default 8 gives 58 on the left, while the other sides keep their 8.
        assertEquals(Rect(58, 8, 8, 8), layout.computePadding(activity, Rect(8, 8, 8, 8), Rect(50, 20, 150, 80)))
    }
}
