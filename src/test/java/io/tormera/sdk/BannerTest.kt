package io.tormera.sdk

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * TormeraAds.createBannerAdView: the view shows an ad with its product's icon, rolls on the interval and
 * pauses with its activity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BannerTest {
    @get:Rule
    val standIn = StandInServer()

    private val heard = mutableListOf<String>()
    private val listener = object : AdViewListener {
        override fun onShowImpression(adInfo: TormeraAdInfo) { heard += "impression ${adInfo.adId}" }
        override fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError) { heard += "failed ${error.type}" }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun runSeconds(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(20)
    }

    @Test
    fun theBannerShowsAnAdWithItsIconRollsOnTheIntervalAndPausesWithItsActivity() {
        joinWifi()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        initializeWithAds(activity)

        val banner = TormeraAds.createBannerAdView(activity, listener)!!
        activity.setContentView(banner)
        waitFor("the first banner") { heard.isNotEmpty() }
        assertEquals(listOf("impression ad-1"), heard)
        assertTrue(texts(banner).contains("100 coins"))
        // The manifest gives no roller timeout: the next ad comes after 20 seconds.
        runSeconds(25)
        assertEquals(listOf("impression ad-1", "impression ad-2"), heard)
        assertTrue(texts(banner).contains("Raft kit"))
        // Both products have the stand-in's icon, which the manifest syncs downloaded once; the banner shows its pixels.
        val image = ((banner.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView).drawable as BitmapDrawable
        assertTrue(image.bitmap.sameAs(BitmapFactory.decodeFile("stubs/standin/data/assets/icon.png")))
        assertEquals(1, standIn.server.requestsTo("/assets/icon.png").size)

        controller.pause()
        runSeconds(25)
        assertEquals(2, heard.size)
        // Each impression is stored once, with the billing country of the store connected at initialize.
        val impressions = standIn.server.uploaded("show_impression").map { it.getJSONObject("payload") }
        assertEquals(listOf("ad-1 DE", "ad-2 DE"), impressions.map { "${it.getString("ad_id")} ${it.optString("billing_country_code")}" })
    }
}
