package io.tormera.sdk

import android.net.NetworkCapabilities
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ManifestSyncTest {
    @get:Rule
    val standIn = StandInServer()
    private val server get() = standIn.server

    private fun manifestRequests() = server.requestsTo("/api/v1/manifest").size

    @Test
    fun manifestIsSyncedAtStartOnNetworkChangeOnUserContextChangeAndOnTheInterval() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val logger = TaggedLogger("test")
        val storage = ComponentProvider.storage(context)
        val http = ComponentProvider.httpClient(context)
        val session = ComponentProvider.eventComponent(context)
        val fileSystem = FileSystem(context, logger)
        val images = ImageLoader(fileSystem, logger)
        val serializer = UserContextSerializer(ComponentProvider.userContextCache(context), ComponentProvider.gson)
        // The purchase caches as initializeCoroutine joins them (the billing client is not connected).
        val purchaseCache = ComponentProvider.purchaseCache(context)
        val purchases = PurchaseManager(purchaseCache, { false }, logger, Dispatchers.IO)
        ComponentProvider.activePurchasesCacheInstance = purchases
        val billing = PurchaseManager2(
            context, ComponentProvider.breathMonitor(context), ComponentProvider.manifestCache(context), {}, BillingConfigCache(purchaseCache),
            purchases, purchaseCache, session.getHandler(), logger, Dispatchers.IO,
        )
        val manager = ManifestSyncManager(
            context,
            ManifestClient(
                "0123456789abcdef", ComponentProvider.idProvider(context), http, BillingConfigCache(purchaseCache), purchases,
                ComponentProvider.userContextCache(context), ComponentProvider.sessionDepthCache(context), AdCache(),
                GameProductQueue(storage, Dispatchers.IO), ComponentProvider.initTime, logger, { SystemClock.elapsedRealtime() },
            ),
            session,
            ComponentProvider.generalStorageCache(context),
            storage,
            ComponentProvider.manifestCache(context),
            ComponentProvider.capabilitiesCache(context),
            AssetCleanupTask(AssetFileCache(fileSystem, logger), images, session.session(), logger),
            billing.billingConnection,
            purchases,
            AdLoader(AssetDownloader(http, AssetFileCache(fileSystem, logger), logger), ImageLoaderImpl(http, images, logger), logger, Dispatchers.IO),
            object : Transformer {
                override suspend fun transform(ads: List<Ad>): List<Ad> = ads
            },
            ComponentProvider.monotonicClock(context),
            logger,
            Dispatchers.IO,
            {},
            { serializer.cachedJson = ComponentProvider.gson.toJsonTree(it.userAttributes) },
        )
        val networkMonitor = ComponentProvider.networkMonitor(context)
        val scheduler = SnapshotScheduler(
            manager, ComponentProvider.breathMonitor(context), logger, ComponentProvider.configProvider(context),
            networkMonitor, ComponentProvider.userContextMonitor(), serializer, Dispatchers.IO, { SystemClock.elapsedRealtime() },
        )

        // Start: the manifest is fetched, its ads' assets downloaded, the ads stored and its meta
        // applied.
        manager.initialise {}
        assertEquals(1, manifestRequests())
        val cache = SharedState()
        AdvertisingRepository(ComponentProvider.database(context).advertisingDao(), cache, cache, logger, Dispatchers.IO).loadAll()
        val stored = cache.get().sortedBy { it.id }
        assertEquals(listOf("ad-1", "ad-2"), stored.map { it.id })
        assertEquals("coins_100", stored[0].inAppPurchase.productId)
        assertEquals(ProductType.NON_CONSUMABLE, stored[1].inAppPurchase.type)
        assertEquals(1.5, stored[0].config.cpi, 0.0)
        val asset = File((stored[0].asset as Ad.Asset.Path).assetPath)
        assertArrayEquals(File("stubs/standin/data/assets/ad-1.mp4").readBytes(), asset.readBytes())
        assertTrue(ComponentProvider.capabilitiesCache(context).get().manifestHadSurfaceAds)
        assertEquals(2, ComponentProvider.configProvider(context).metaConfig?.manifestFetchFixedIntervalSeconds)

        // The device joins a Wi-Fi network: resync.
        scheduler.onClick()
        val callback = NetworkStateCallback(networkMonitor)
        callback.onLost(ShadowNetwork.newInstance(1))
        val wifi = ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        org.robolectric.Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(2), wifi)
        waitFor("network resync") { manifestRequests() >= 2 }

        // New user attributes: resync carrying them.
        TormeraAds.setUserAttributes(context, mapOf("level" to 12))
        waitFor("user context resync") { server.requestsTo("/api/v1/manifest").any { it.body.contains("\"level\":12") } }

        // The fixed interval of the manifest's meta (2 s): resync again.
        fun syncTriggers() = runBlocking { session.getHandler().fetchItems() }
            .filter { it.name == "manifest_data_sync_success" }.map { it.payload }
        waitFor("interval resync") { syncTriggers().any { it.contains("\"trigger\":\"interval\"") } }
        scheduler.onClose()

        val triggers = syncTriggers()
        assertTrue(triggers.toString(), triggers.any { it.contains("\"trigger\":\"network_state_change\"") })
        assertTrue(triggers.toString(), triggers.any { it.contains("\"trigger\":\"user_context_update\"") })
    }
}
