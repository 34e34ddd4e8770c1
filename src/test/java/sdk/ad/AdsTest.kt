package sdk.ad

import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import com.telveza.ads.activities.interstitial.InterstitialLandscapeActivity
import com.telveza.ads.activities.video.VideoLandscapeActivity
import com.telveza.ads.net.ServerApi
import com.unity3d.player.UnityPlayer
import ocean.nomad.survival.simulator.GameExample.callPage
import ocean.nomad.survival.simulator.GameExample.waitFor
import ocean.nomad.survival.simulator.UnityPlayerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import standin.AdServerStandIn

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var server: AdServerStandIn
    private lateinit var game: ActivityController<UnityPlayerActivity>
    /**
     * Resolved on each use, so it always reads the current application's shadow.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * A copy taken under the list's lock, so assertions compare a snapshot rather than a list
     * other threads may still add to.
     */
    private val messages get() = synchronized(UnityPlayer.messages) { UnityPlayer.messages.toList() }

    @Before
    fun setUp() {
        server = AdServerStandIn.start()
        System.setProperty(ServerApi.SERVER_PROPERTY, server.url())
        UnityPlayer.messages.clear()
        AdvertiseProxy.isFSReady = false
        game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(ServerApi.SERVER_PROPERTY)
    }

    /**
     * The ad activities put their WebView as the first child of the content view.
     */
    private fun webViewOf(activity: android.app.Activity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test
    fun videoIsReadyThenShowsThePlayerAndRewardsOnlyACompletedVideo() {
        val proxy = AdvertiseProxy()
        // The same proxy runs twice: a completed video reports SHOWED then REWARD, an abandoned
        // one only SHOWED; messages are cleared before each round.
        for (completed in listOf(true, false)) {
            UnityPlayer.messages.clear()
            proxy.initVideo().also { it.preloadAd() }
            waitFor { messages.isNotEmpty() }
            assertEquals(listOf("ADSDK.VIDEO(READY)"), messages)
            assertTrue(AdvertiseProxy.show(proxy.videoAd))
            val started = app.nextStartedActivity
            assertEquals(VideoLandscapeActivity::class.java.name, started.component!!.className)
            val player = Robolectric.buildActivity(VideoLandscapeActivity::class.java, started).setup()
            val page = shadowOf(webViewOf(player.get())).getJavascriptInterface("JSInterface")
            // The page reads the VAST document through the interface, as its script would.
            assertTrue((callPage(page, "getVastXml") as String).contains("<VAST"))
            callPage(page, "getDuration", "15.0")
            if (completed) callPage(page, "onComplete")
            // The messages are checked only once the player activity is destroyed.
            player.pause().stop().destroy()
            val end = if (completed) listOf("ADSDK.VIDEO(SHOWED)", "ADSDK.VIDEO(REWARD)") else listOf("ADSDK.VIDEO(SHOWED)")
            assertEquals(listOf("ADSDK.VIDEO(READY)") + end, messages)
        }
        waitFor { server.calls("/impression?ad=video-1&type=video").size >= 4 }
    }

    @Test
    fun waterfallSkipsANetworkThatIsDownAndFailsOnceWhenNoneIsLeft() {
        // video-down comes first in the waterfall but is marked unavailable, so loading must
        // request it and then move on to video-1.
        server.unavailable.add("video-down")
        server.ads["video"] = listOf("video-down", "video-1")
        val video = AdvertiseProxy().initVideo().also { it.preloadAd() }
        waitFor { messages.isNotEmpty() }
        assertEquals(listOf("ADSDK.VIDEO(READY)"), messages)
        // Both creatives were requested, in waterfall order.
        assertEquals(listOf("/creative/video/video-down", "/creative/video/video-1"), server.calls("/creative/"))
        // Loaded and not shown, it loads again past the options' TTL through the whole waterfall.
        UnityPlayer.messages.clear()
        // Advancing the main looper's clock by two seconds puts the loaded ad past its TTL, so the
        // next preload goes through the waterfall again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        video.preloadAd()
        waitFor { messages.isNotEmpty() }
        assertEquals(listOf("ADSDK.VIDEO(READY)"), messages)

        // An empty waterfall and one holding only the down network each end in a single FAIL
        // message.
        for (ads in listOf(listOf(), listOf("video-down"))) {
            UnityPlayer.messages.clear()
            server.ads["video"] = ads
            AdvertiseProxy().initVideo().preloadAd()
            waitFor { messages.isNotEmpty() }
            assertEquals(listOf("ADSDK.VIDEO(FAIL)"), messages)
        }
    }

    @Test
    fun interstitialIsOneInstanceAndShowsOnceReadyWhileTheGameIsActive() {
        val proxy = AdvertiseProxy()
        val interstitial = proxy.initInterstitial()
        // initInterstitial hands back the same instance on every call.
        assertSame(interstitial, proxy.initInterstitial())
        interstitial.preloadAd()
        waitFor { AdvertiseProxy.isFSReady }
        assertEquals(listOf("ADSDK.INTERSTITIAL(READY)"), messages)

        game.pause()
        // While the game is paused, show refuses and the ad stays ready.
        assertFalse(AdvertiseProxy.show(interstitial))
        assertTrue(AdvertiseProxy.isFSReady)
        game.resume()
        assertTrue(AdvertiseProxy.show(interstitial))
        // A successful show clears isFSReady.
        assertFalse(AdvertiseProxy.isFSReady)
        val started = app.nextStartedActivity
        assertEquals(InterstitialLandscapeActivity::class.java.name, started.component!!.className)
        waitFor { server.calls("/metrics").isNotEmpty() }
        // Exactly one metrics call, for the interstitial impression on the splashscreen placement.
        assertEquals(listOf("/metrics?event=ad.impression.interstitial&ad_place=splashscreen"), server.calls("/metrics"))
        assertTrue(AdvertiseProxy.show(interstitial))
        // The second show answers true but starts no activity.
        assertNull(app.nextStartedActivity)

        val shown = Robolectric.buildActivity(InterstitialLandscapeActivity::class.java, started).setup().get()
        assertTrue(shadowOf(webViewOf(shown)).lastLoadDataWithBaseURL.data.contains("interstitial ad interstitial-1"))
        val content = shown.findViewById<ViewGroup>(android.R.id.content)!!
        (content.getChildAt(1) as ImageButton).performClick()
        assertTrue(shown.isFinishing)
    }

    @Test
    fun bannerTakesEachPositionThenHidesAndGoesAway() {
        val banner = AdvertiseProxy().initBanner()
        assertEquals(50, banner.bannerHeightPX)
        // The margin that puts a rotated banner on its edge: -(320 - 50) / 2 + 1 = -135 + 1 =
        // -134.
        val edge = -(320 - 50) / 2 + 1
        // Positions 0 to 3 in order: top, bottom, left turned 90 degrees with left margin -134,
        // and right turned -90 degrees with right margin -134.
        val expected = listOf(
            Triple(Gravity.CENTER_HORIZONTAL or Gravity.TOP, 0f, 0 to 0),
            Triple(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0f, 0 to 0),
            Triple(Gravity.LEFT or Gravity.CENTER_VERTICAL, 90f, edge to 0),
            Triple(Gravity.RIGHT or Gravity.CENTER_VERTICAL, -90f, 0 to edge))
        val content = game.get().findViewById<ViewGroup>(android.R.id.content)!!
        for ((position, place) in expected.withIndex()) {
            banner.show(position, 1)
            // The banner's layout is the content's second child, after the game view.
            val layout = content.getChildAt(1) as ViewGroup
            // One WebView throughout: each new position moves it rather than adding another.
            assertEquals(1, layout.childCount)
            val view = layout.getChildAt(0) as WebView
            val params = view.layoutParams as FrameLayout.LayoutParams
            assertEquals(place.first, params.gravity)
            assertEquals(place.second, view.rotation)
            assertEquals(place.third, params.leftMargin to params.rightMargin)
            // The banner's HTML loads asynchronously, so this waits for it before checking the
            // body.
            waitFor { shadowOf(view).lastLoadDataWithBaseURL != null }
            assertTrue(shadowOf(view).lastLoadDataWithBaseURL.data.contains("banner ad banner-1"))
        }
        val layout = content.getChildAt(1) as ViewGroup
        banner.hide()
        // hide only makes the view invisible; it stays in the layout.
        assertEquals(View.INVISIBLE, layout.getChildAt(0).visibility)
        banner.show(3, 2)
        assertEquals(View.VISIBLE, layout.getChildAt(0).visibility)
        // Shown again at its position with a new step: it loads with that step.
        waitFor { server.calls("/options?type=banner").any { it.contains("&step=2&") } }
        banner.destroy()
        // destroy removes the banner's view from its layout.
        assertEquals(0, layout.childCount)
    }

    @Test
    fun nativeAdsFillTheListAndReportImpressionsAndClicks() {
        val native = AdvertiseProxy().initNative()
        native.loadMore()
        waitFor { native.totalCount > 0 }
        // Each read of currentJSON returns the next ad and "" after the last, which ends the
        // sequence.
        val ads = generateSequence { native.currentJSON.takeIf { it.isNotEmpty() } }.map { JSONObject(it) }.toList()
        assertEquals(3, ads.size)
        // Three reads advanced the index to 3.
        assertEquals(3, native.currentIndex)
        assertEquals("", native.currentJSON)

        native.sendImpression(1)
        val beacon = ads[1].getJSONArray("beacons").getString(0)
        waitFor { server.calls("/pixel/").isNotEmpty() && server.calls("/impression").isNotEmpty() }
        assertEquals(listOf(beacon.removePrefix(server.url())), server.calls("/pixel/"))
        assertTrue(server.calls("/impression")[0].contains("type=native&placement=nr_game"))

        native.sendClick(2)
        // A click opens the ad's url in a browser through ACTION_VIEW.
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(ads[2].getString("url"), opened.dataString)
        waitFor { server.calls("/click").isNotEmpty() }
        assertTrue(server.calls("/click")[0].contains("type=native&placement=nr_game"))
    }

    @Test
    fun appWallShowsTheServersWallForThePlacement() {
        AdvertiseProxy.showAppwall("shop")
        val opened = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The query is cut off before comparing; the placement parameter is checked on its own.
        assertEquals(server.url() + "/wall", opened.dataString!!.substringBefore('?'))
        assertEquals("shop", opened.data!!.getQueryParameter("placement"))
    }
}
