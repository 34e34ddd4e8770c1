// The example of the game's part: the calls that the game makes into the app, as the game would make them.
package ocean.nomad.survival.simulator

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.telveza.ads.activities.interstitial.InterstitialLandscapeActivity
import com.telveza.ads.activities.video.VideoLandscapeActivity
import com.telveza.ads.net.ServerApi
import com.unity3d.player.UnityPlayer
import io.tormera.sdk.TormeraAds
import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.runBlocking
import com.google.firebase.analytics.FirebaseAnalytics
import ocean.nomad.survival.simulator.analytics.FacebookAnalyticsManager
import ocean.nomad.survival.simulator.analytics.FirebaseAnalyticsManager
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sdk.ad.AdvertiseProxy
import standin.AdServerStandIn
import android.view.Gravity
import io.tormera.sdk.Ad
import io.tormera.sdk.AdType
import io.tormera.sdk.AdViewListener
import io.tormera.sdk.InitError
import io.tormera.sdk.InitializationListener
import io.tormera.sdk.ShowError
import io.tormera.sdk.ShowListener
import io.tormera.sdk.TormeraAdEventInfo
import io.tormera.sdk.TormeraAdInfo
import io.tormera.sdk.TormeraAnalytics
import io.tormera.sdk.TormeraReward
import io.tormera.sdk.click
import io.tormera.sdk.playStoredFiles
import io.tormera.sdk.tags
import io.tormera.sdk.uploaded
import io.tormera.sdk.open.ads.AdActivity
import java.time.Duration
import standin.TormeraServer

object GameExample {

    /**
     * Runs the analytics managers, a push, the sdk.ad ads and the Tormera SDK, in that order.
     */
    fun play(activity: Activity) {
        println("game: analytics")
        FacebookAnalyticsManager.Initialize(activity)
        FirebaseAnalyticsManager.Initialize(activity)
        FacebookAnalyticsManager.Event("level_started")
        FacebookAnalyticsManager.Event("level_completed", "3")
        FirebaseAnalyticsManager.Event("level_completed", "3")
        // A dotted name, which the Firebase manager drops, so only level_completed is printed
        // below.
        FirebaseAnalyticsManager.Event("ad.dropped")
        FirebaseAnalytics.getInstance(activity).events.forEach { println("  firebase got ${it.name} ${it.params ?: ""}") }

        println("game: a push message arrives")
        activity.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // The start may be missing, hence the null-safe calls in the print.
        val started = shadowOf(activity.application).nextStartedActivity
        println("  it starts ${started?.component?.className} (action ${started?.action})")

        ads(activity)
        tormeraAds(activity)
        // tormeraAds leaves its server property set; it is cleared here.
        System.clearProperty("tormera.server")
    }

    /**
     * The Tormera SDK on its server's stand-in: initialize, the game's events and user
     * attributes, capabilities, a rewarded ad and an interstitial with their buy buttons, and a banner.
     */
    fun tormeraAds(activity: Activity) {
        val server = TormeraServer()
        System.setProperty("tormera.server", server.address())

        println("game: tormera initialize")
        // Sent before initialize, as the analytics test sends one before the SDK has a context.
        TormeraAnalytics.sendGameEvent("level_started", "{\"level\":3}")
        var initialized: String? = null
        val initListener = object : InitializationListener {
            override fun onInitialized() { initialized = "initialized" }
            override fun onInitializationError(error: InitError) { initialized = "failed: ${error.type}" }
        }
        // The listener records the outcome, so the print shows how initialize answers a key with a
        // space in it; the flag is reset before the second call, so the wait after it sees only
        // the second answer.
        TormeraAds.initialize(activity, "0123 456789abcde", initListener)
        waitFor { initialized != null }
        println("  with a key holding a space: $initialized")
        initialized = null
        TormeraAds.initialize(activity, "0123456789abcdef", initListener)
        waitFor { initialized != null }
        println("  with a valid key: $initialized")
        val session = TormeraAds.adController!!.repository.session()
        // Waits until two stored ads have assets saved as local paths.
        waitFor { runBlocking { session.getActive() }.count { it.asset is Ad.Asset.Path } == 2 }
        println("  stored ads: ${runBlocking { session.getActive() }.map { "${it.id} (${it.inAppPurchase.productId})" }}")
        TormeraAds.setUserAttributes(activity, mapOf("level" to 3, "vip" to false))
        // Waits for a manifest request whose body mentions vip, which shows the new attributes
        // reach the server.
        waitFor { server.requestsTo("/api/v1/manifest").any { it.body.contains("vip") } }
        println("  the next manifest request carries the user attributes")

        println("game: tormera capabilities")
        val capabilities = TormeraAds.getCapabilities(activity)
        println("  segment control ${capabilities.segmentControlState} (${capabilities.segmentControlReason})")

        // Prints each purchase the observer is told of, with its status.
        TormeraAds.addPurchaseObserver { bought -> bought.forEach { println("  the game hears: ${it.id} bought, ${it.status}") } }
        // The media player plays the files that the SDK stored, as a device's would.
        playStoredFiles(activity)
        showToItsEnd(activity, AdType.REWARDED)
        showToItsEnd(activity, AdType.INTERSTITIAL)
        // Waits for the shop's close event before counting the three event types.
        waitFor { server.uploaded("web_shop_close").isNotEmpty() }
        println("  the tormera server got: ${listOf("cr_click", "web_shop_open", "web_shop_close").associateWith { server.uploaded(it).size }}")

        println("game: a tormera banner")
        val bannerListener = object : AdViewListener {
            override fun onShowImpression(adInfo: TormeraAdInfo) { println("  the banner shows ${adInfo.adId}") }
            override fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError) { println("  no banner: ${error.type}") }
        }
        val banner = TormeraAds.createBannerAdView(activity, bannerListener)!!
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, own height, at the bottom.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(banner, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // Twenty-five simulated seconds, each followed by a real 20 ms sleep so the SDK's own
        // threads can answer.
        repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(20) }
        // The ImageView sits as the first child of the banner's first child.
        val image = ((banner.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView).drawable
        // The path is relative to the working directory the example runs from.
        println("  its image is the product's icon: ${image is BitmapDrawable && image.bitmap.sameAs(BitmapFactory.decodeFile("stubs/standin/data/assets/icon.png"))}")
        banner.destroy()
        waitFor { server.requestsTo("/api/v1/analytics").isNotEmpty() }
        println("the tormera server got: ${server.requests.map { it.path }.distinct()}")
    }

    /**
     * Shows an ad of the type, plays it to its end screen, where the user taps the product's buy
     * button (the web shop or the store's purchase flow, which answers unpaid), then closes it.
     */
    private fun showToItsEnd(activity: Activity, adType: AdType) {
        println("game: a tormera ${adType.name.lowercase()} ad")
        // Collects the listener's callbacks in the order they arrive.
        val heard = mutableListOf<String>()
        val showListener = object : ShowListener {
            override fun onShowImpression(adInfo: TormeraAdInfo) { heard += "impression ${adInfo.adId}" }
            override fun onShowCompleted(adInfo: TormeraAdInfo) { heard += "completed" }
            override fun onShowFailed(info: TormeraAdInfo?, error: ShowError) { heard += "failed ${error.type}" }
            override fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward) { heard += "reward" }
            override fun onShowAction(adEventInfo: TormeraAdEventInfo) { heard += "action ${adEventInfo.eventType}" }
            override fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo) { heard += adEventInfo.eventType }
        }
        TormeraAds.showAd(activity, adType, showListener)
        // The SDK starts the ad's activity from the game's; this waits until that start is queued.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val player = Robolectric.buildActivity(AdActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // The ad covers the game, as on a device: the game's activity stops until the ad is closed.
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // The game activity is paused and stopped by hand, and restarted, started and resumed in
        // that order at the end.
        instrumentation.callActivityOnPause(activity)
        instrumentation.callActivityOnStop(activity)
        // Advances the main looper in 100 ms steps with a 15 ms real sleep each, so run(4500) is
        // 45 steps; a remainder under 100 ms is dropped.
        fun run(millis: Long) = repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(15) }
        // 4.5 s covers the 4000 ms duration that playStoredFiles gave every stored file, so
        // playback reaches the end screen.
        run(4500)
        println("  ${player.get().javaClass.simpleName} plays it to its end screen: ${"endScreen_AdActivity" in tags(player.get())}")
        click(player.get(), "endScreenBuyButton_AdActivity")
        run(500)
        // Null when the buy button took the store's purchase flow instead of opening the browser.
        val opened = shadowOf(activity).nextStartedActivity
        println("  the user taps its buy button: ${opened?.let { "the browser opens ${it.dataString}" } ?: "the store's purchase flow"}")
        if (opened != null) {
            // Leaving for the browser and coming back: the player is stopped, a second passes,
            // then it starts and resumes, after which the app-state monitor's reason is printed.
            player.pause().stop()
            run(1000)
            player.start().resume()
            run(100)
            println("  coming back is a return from the ${AppStateMonitor.instance.state.reason.value}")
        }
        run(5000)
        click(player.get(), "close_AdActivity")
        player.pause().stop().destroy()
        // The game activity returns to resumed, in lifecycle order, once the ad is gone.
        instrumentation.callActivityOnRestart(activity)
        instrumentation.callActivityOnStart(activity)
        instrumentation.callActivityOnResume(activity)
        shadowOf(Looper.getMainLooper()).idle()
        println("  the game hears: $heard")
    }

    /** The ads the game shows through sdk.ad, served by the local ad server stand-in. */
    fun ads(activity: Activity) {
        val server = AdServerStandIn.start()
        System.setProperty(ServerApi.SERVER_PROPERTY, server.url())
        val app = shadowOf(activity.application)
        val proxy = AdvertiseProxy()

        println("game: a rewarded video")
        val video = proxy.initVideo()
        video.preloadAd()
        waitFor { UnityPlayer.messages.contains("ADSDK.VIDEO(READY)") }
        println("  show: ${AdvertiseProxy.show(video)}")
        // show started the video player; the activity is built from that very intent.
        val player = Robolectric.buildActivity(VideoLandscapeActivity::class.java, app.nextStartedActivity).setup()
        val playerView = player.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        println("  ${player.get().javaClass.simpleName} loads ${shadowOf(playerView as WebView).lastLoadedUrl}")
        val page = shadowOf(playerView).getJavascriptInterface("JSInterface")
        // Only the first 60 characters of the VAST text are printed.
        println("  the page reads the video: ${callPage(page, "getVastXml").toString().take(60)}...")
        callPage(page, "getDuration", "15.0")
        // The duration then completion, as a finished video reports them.
        callPage(page, "onComplete")
        player.pause().stop().destroy()

        println("game: an interstitial")
        val interstitial = proxy.initInterstitial()
        println("  one instance: ${interstitial === proxy.initInterstitial()}")
        interstitial.preloadAd()
        waitFor { AdvertiseProxy.isFSReady }
        // isFSReady is printed before and after show, so the line shows show clearing it.
        println("  isFSReady ${AdvertiseProxy.isFSReady}; show: ${AdvertiseProxy.show(interstitial)}; isFSReady ${AdvertiseProxy.isFSReady}")
        val shown = app.nextStartedActivity
        println("  it starts ${shown.component?.className}")
        Robolectric.buildActivity(InterstitialLandscapeActivity::class.java, shown).setup().pause().stop().destroy()

        println("game: a banner at the bottom")
        val banner = proxy.initBanner()
        banner.show(1, 2)
        // The banner's container is the content's last child at this point.
        val container = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) as ViewGroup }
        val bannerView = container.getChildAt(0) as WebView
        // The banner's HTML loads asynchronously.
        waitFor { shadowOf(bannerView).lastLoadDataWithBaseURL != null }
        println("  ${bannerView.javaClass.simpleName} (gravity ${(bannerView.layoutParams as FrameLayout.LayoutParams).gravity}) shows " +
                shadowOf(bannerView).lastLoadDataWithBaseURL.data.substringAfter("<body>").substringBefore("</body>"))
        println("  height ${banner.bannerHeightPX} px")
        banner.hide()
        println("  hidden: ${bannerView.visibility != View.VISIBLE}")
        banner.destroy()
        println("  destroyed: ${container.childCount == 0}")

        println("game: native ads")
        val native = proxy.initNative()
        native.loadMore()
        waitFor { native.totalCount > 0 }
        println("  ${native.totalCount} ads")
        // Each read of currentJSON moves to the next ad and "" ends the loop, so currentIndex - 1
        // is the index of the ad just read.
        while (true) {
            val json = native.currentJSON
            if (json.isEmpty()) break
            println("  #${native.currentIndex - 1}: $json")
        }
        native.sendImpression(0)
        native.sendClick(0)
        // sendClick starts a view intent with the first ad's url, read back here.
        println("  the click opens ${app.nextStartedActivity.data}")

        println("game: the app wall")
        AdvertiseProxy.showAppwall("main_menu")
        println("  it opens ${app.nextStartedActivity.data}")

        waitFor { server.calls("/pixel/").isNotEmpty() && server.calls("/click").isNotEmpty() }
        println("the ad server got:")
        server.calls.forEach { println("  $it") }
        server.stop()
        System.clearProperty(ServerApi.SERVER_PROPERTY)
    }

    /** Calls the player page's interface as the page's script would. */
    fun callPage(page: Any, method: String, vararg args: String): Any? =
        page.javaClass.methods.single { it.name == method }.apply { isAccessible = true }.invoke(page, *args)

    /** Runs the main thread's tasks until the condition holds (the ad SDK answers from its network threads). */
    fun waitFor(condition: () -> Boolean) {
        // The looper is idled before each check, so a condition met by queued main-thread tasks
        // passes on the first pass; the 10 s limit is tested after the condition, so one met at
        // the last moment still passes.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
