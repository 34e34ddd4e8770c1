package io.tormera.sdk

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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ManifestAdsTest {
    @get:Rule
    val standIn = StandInServer()

    @Test
    fun manifestAdsAreMappedTheirAssetsDownloadedAndStored() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val http = ComponentProvider.httpClient(context)
        // The manifest request as ManifestClient sends it: a POST with the key in a header.
        val response = http.sendRequest(
            ApiRequest(ServerUrl.of("https://api.prod.vendor.example/api/v1/manifest/"), mapOf(), mapOf("apiKey" to "0123456789abcdef"), mapOf("user_context" to UserContext())).toHttpRequest()
        )
        val manifest = ComponentProvider.gson.fromJson(response.body.string(), ManifestDto::class.java)

        val offers = manifest.toOffers()
        assertEquals(listOf("ad-1", "ad-2"), offers.map { it.id })
        assertEquals("coins_100", offers[0].inAppPurchase.productId)
        assertEquals(ProductType.NON_CONSUMABLE, offers[1].inAppPurchase.type)

        val logger = TaggedLogger("test")
        val fileSystem = FileSystem(context, logger)
        val loader = AdLoader(
            AssetDownloader(http, AssetFileCache(fileSystem, logger), logger),
            ImageLoaderImpl(http, ImageLoader(fileSystem, logger), logger),
            logger,
            Dispatchers.IO,
        )
        val withAssets = loader.resolveAds(offers)
        val served = File("stubs/standin/data/assets/ad-1.mp4").readBytes()
        val path = (withAssets[0].asset as Ad.Asset.Path).assetPath
        assertArrayEquals(served, File(path).readBytes())
        assertTrue(withAssets[1].asset is Ad.Asset.Path)

        ComponentProvider.eventComponent(context).session().store(withAssets)
        // Read back from the database, as the next start does.
        val cache = SharedState()
        AdvertisingRepository(ComponentProvider.database(context).advertisingDao(), cache, cache, logger, Dispatchers.IO).loadAll()
        val stored = cache.get().sortedBy { it.id }
        assertEquals(listOf("ad-1", "ad-2"), stored.map { it.id })
        assertEquals(path, (stored[0].asset as Ad.Asset.Path).assetPath)
        assertEquals("campaign-1", stored[0].campaignId)
        assertEquals(1.5, stored[0].config.cpi, 0.0)
    }
}
