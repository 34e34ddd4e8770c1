package io.tormera.sdk

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** The manifest sync, as TormeraAds.initialize joins it, against the server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ManifestSyncTest {
    @get:Rule
    val standIn = StandInServer()
    private val server get() = standIn.server

    @Test
    fun manifestIsSyncedAtStartOnNetworkChangeOnUserContextChangeAndOnTheInterval() {
        joinWifi()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Start: the manifest is fetched, its ads' assets downloaded into the SDK's folder, the ads
        // stored and its meta applied.
        initializeWithAds(activity)
        assertTrue(server.requestsTo("/api/v1/manifest").isNotEmpty())
        val controller = TormeraAds.adController!!
        val stored = runBlocking { controller.repository.session().getActive() }.sortedBy { it.id }
        assertEquals(listOf("ad-1", "ad-2"), stored.map { it.id })
        assertEquals("coins_100", stored[0].inAppPurchase.productId)
        assertEquals(ProductType.NON_CONSUMABLE, stored[1].inAppPurchase.type)
        assertEquals(1.5, stored[0].config.cpi, 0.0)
        fun asset(ad: Ad) = File(File(activity.filesDir, "tormera"), (ad.asset as Ad.Asset.Path).assetPath)
        assertArrayEquals(File("stubs/standin/data/assets/ad-1.mp4").readBytes(), asset(stored[0]).readBytes())
        assertTrue(ComponentProvider.capabilitiesCache(activity).get().manifestHadSurfaceAds)
        assertEquals(2, ComponentProvider.configProvider(activity).metaConfig?.manifestFetchFixedIntervalSeconds)

        // The cleanup of an outdated ad deletes its asset, and only its.
        runBlocking { controller.assetCleaner.cleanImageCache(listOf(stored[1])) }
        assertFalse(asset(stored[1]).exists())
        assertTrue(asset(stored[0]).exists())

        // The device joins another Wi-Fi network, as the system reports it: resync.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onLost(ShadowNetwork.newInstance(1))
            it.onCapabilitiesChanged(ShadowNetwork.newInstance(2), wifi)
        }
        val handler = controller.repository.getHandler()
        fun syncTriggers() = runBlocking { handler.fetchItems() }
            .filter { it.name == "manifest_data_sync_success" }.map { it.payload }
        waitFor("network resync") { syncTriggers().any { it.contains("\"trigger\":\"network_state_change\"") } }

        // New user attributes: resync carrying them.
        TormeraAds.setUserAttributes(activity, mapOf("level" to 12))
        waitFor("user context resync") { server.requestsTo("/api/v1/manifest").any { it.body.contains("\"level\":12") } }

        // The fixed interval of the manifest's meta (2 s): resync again.
        waitFor("interval resync") { syncTriggers().any { it.contains("\"trigger\":\"interval\"") } }
        assertTrue(syncTriggers().toString(), syncTriggers().any { it.contains("\"trigger\":\"user_context_update\"") })
    }
}
