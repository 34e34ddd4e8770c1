package io.tormera.sdk

import android.app.Activity
import android.os.Looper
import io.tormera.sdk.open.ads.AdActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** TormeraAds.showAd: after initialize, the stored ad opens in AdActivity and the listener hears the show. */
@RunWith(RobolectricTestRunner::class)
class ShowAdTest {
    @get:Rule
    val standIn = StandInServer()

    /**
     * Ordered record of callbacks; action callbacks are not recorded.
     */
    private val heard = mutableListOf<String>()
    private val listener = object : ShowListener {
        override fun onShowImpression(adInfo: TormeraAdInfo) { heard += "impression" }
        override fun onShowCompleted(adInfo: TormeraAdInfo) { heard += "completed ${adInfo.adId}" }
        override fun onShowFailed(info: TormeraAdInfo?, error: ShowError) { heard += "failed ${error.type}" }
        override fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward) { heard += "reward" }
        override fun onShowAction(adEventInfo: TormeraAdEventInfo) {}
        override fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo) { heard += "playback ${adEventInfo.eventType}" }
    }

    @Test
    fun beforeInitializeTheShowFailsAfterItTheStoredAdPlaysAndASecondShowMeanwhileFails() {
        joinWifi()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val handler = ComponentProvider.eventComponent(activity).getHandler()

        TormeraAds.showAd(activity, AdType.REWARDED, listener)
        waitFor("the failure") { heard.isNotEmpty() }
        assertEquals(listOf("failed NOT_INITIALIZED"), heard)
        // The failure is also stored as a show_failed event, which is polled because storage runs
        // asynchronously.
        waitFor("show_failed") { runBlocking { handler.fetchItems() }.any { it.name == "show_failed" } }
        heard.clear()

        initializeWithAds(activity)
        playStoredFiles(activity)
        TormeraAds.showAd(activity, AdType.REWARDED, listener)
        waitFor("the ad activity") { shadowOf(activity).peekNextStartedActivity() != null }
        // Robolectric does not launch started activities by itself, so AdActivity is built from
        // the recorded intent.
        val controller = Robolectric.buildActivity(AdActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // Sixty rounds of 100 ms of looper time, six seconds in all, with real sleeps so
        // background work can keep up.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(15) }
        assertTrue(heard.toString(), heard.containsAll(listOf("impression", "playback start", "playback third_quartile")))
        // One ad at a time.
        TormeraAds.showAd(activity, AdType.REWARDED, listener)
        waitFor("the second show's failure") { heard.last() == "failed ALREADY_SHOWING" }
        // Tears down the ad activity before counting the uploads.
        controller.pause().stop().destroy()
        // The impression the listener heard is stored once.
        assertEquals(1, standIn.server.uploaded("show_impression").size)
    }
}
