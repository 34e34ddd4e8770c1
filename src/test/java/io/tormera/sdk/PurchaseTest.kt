/*
 * Builds the purchase components by hand on ComponentProvider's storage and event handler, with an
 * app lifecycle taken from a Robolectric activity. The first test buys an auto-renewable product,
 * starts a PurchaseSyncer, and sends the activity to the background and back, expecting an
 * active_purchase event. The second clicks an ad's call to action. With a web-shop URL the browser
 * opens and coming back counts as a web-shop return. Without one the store's purchase flow starts.
 * The file also defines ad and buy, which other tests use. Events outlive each test, so setup and
 * teardown reset billing and clear them.
 */
package io.tormera.sdk

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.BillingStandIn
import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val context = RuntimeEnvironment.getApplication()
    private val bought = mutableListOf<TormeraPurchasedProduct>()
    private val handler get() = ComponentProvider.eventComponent(context).getHandler()

    @Before
    fun device() {
        // A device has an ANDROID_ID; Robolectric's starts unset.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6789")
        // and is online.
        joinWifi()
        BillingStandIn.reset()
    }

    @After
    fun unpaidStore() {
        // Later tests expect an unpaid store.
        BillingStandIn.reset()
        // The database outlives the test: the next ones start without these events.
        Thread.sleep(200)
        // Removes every stored event by id.
        runBlocking { handler.removeByIds(handler.fetchItems().map { it.id }) }
    }

    /**
     * The purchase components as initializeCoroutine joins them; the app's lifecycle is the given
     * activity's, as the process lifecycle follows its one activity.
     */
    private fun purchaseManager(app: LifecycleOwner): InAppPurchaseManager {
        val logger = TaggedLogger("test")
        val storage = ComponentProvider.storage(context)
        // The AppStateMonitor follows the given lifecycle owner, so pausing and resuming the
        // activity moves the app between background and foreground.
        val breath = BreathMonitor(
            ComponentProvider.initTime, ComponentProvider.batteryMonitor(context), ComponentProvider.networkMonitor(context),
            AppStateMonitor(logger, Dispatchers.Main, app), handler, logger,
        )
        // One PurchaseStore is shared by the billing config cache, PurchaseManager and the
        // manager.
        val purchaseCache = PurchaseStore(storage)
        return InAppPurchaseManager(
            context, breath, ManifestCache(storage), { bought += it }, BillingConfigCache(purchaseCache),
            PurchaseManager(purchaseCache, { true }, logger, Dispatchers.IO), purchaseCache, handler, logger, Dispatchers.IO,
        )
    }

    @Test
    fun activePurchasesAreSentWhenTheAppComesToTheForeground() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val manager = purchaseManager(activity.get())
        // The billing connection is started before products are filtered or bought.
        runBlocking { manager.startConnection() }
        BillingStandIn.paid = true
        buy(manager, runBlocking { manager.filterProducts(listOf(AdReference("captain_pass", ProductCategory.AUTO_RENEWABLE))) }.single() as ProductInfo, activity.get())
        // Uses the manager's own breath monitor and connection, so the syncer sees the same
        // lifecycle the purchase ran under.
        val syncer = PurchaseSyncer(manager.billingConnection.breathMonitor, manager.billingConnection, handler, ComponentProvider.configProvider(context), TaggedLogger("test"), Dispatchers.IO)
        syncer.start()
        // Runs the main-thread work that start posted before the lifecycle changes.
        shadowOf(Looper.getMainLooper()).idle()

        // The app leaves and comes back.
        activity.pause().stop()
        activity.start().resume()
        // This waitFor is the file's private one, which idles the main looper while it polls.
        waitFor { runBlocking { handler.fetchItems() }.any { it.name == "active_purchase" } }
        // single requires exactly one active_purchase event.
        val event = runBlocking { handler.fetchItems() }.single { it.name == "active_purchase" }
        assertTrue(event.payload.contains("\"product_id\":\"captain_pass\"") && event.payload.contains("\"type\":\"auto_renewable\""))
        syncer.stop()
    }

    @Test
    fun theAdsCallToActionOpensTheWebShopOfferOrElseStartsTheStorePurchase() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val manager = purchaseManager(activity.get())
        // Starting the breath monitor makes its app-state monitoring follow the activity's
        // lifecycle.
        manager.billingConnection.breathMonitor.start()
        shadowOf(Looper.getMainLooper()).idle()
        val states = mutableListOf<AppStateMonitor.State>()
        // Records every app state change; the last one is checked after the browser round trip.
        AppStateMonitor.instance.register { states += it }
        val session = ComponentProvider.eventComponent(context)
        fun click(ad: Ad): ShowResult {
            var result: ShowResult? = null
            // The click id "click 7" shows up URL-encoded as click%207 in the opened address.
            val clicked = TormeraAdBase(AdType.REWARDED, "click 7", ad, AdFlowParams.OverrideParams, null, emptyMap())
            ProductAdvertiseHandler(TaggedLogger("test"), session, clicked, manager)
                .onlineMonetizationAction(activity.get(), AdAction.TAP, ClickSource.FULLSCREEN_CTA_ENDSCREEN) { result = it }
            waitFor { result != null }
            return result!!
        }

        // A web-shop offer: the browser opens at it, and coming back is a return from the web shop.
        assertSame(ShowResult.REDIRECTED, click(ad("coins_100")))
        val language = java.util.Locale.getDefault().language
        // The template's {click_id} and {locale} are filled with the encoded click id and the
        // default locale's language.
        assertEquals("https://shop.example/offer/coins_100?click=click%207&lang=$language", shadowOf(activity.get()).nextStartedActivity.dataString)
        activity.pause().stop()
        activity.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The return after the redirect is reported as FOREGROUND with reason WEB_SHOP.
        assertEquals(AppStateMonitor.State(AppStateMonitor.State.Visibility.FOREGROUND, AppStateMonitor.State.Reason.WEB_SHOP), states.last())
        waitFor { runBlocking { handler.fetchItems() }.any { it.name == "web_shop_close" } }
        // Filtering keeps the stored order, which must be click, open, close.
        val events = runBlocking { handler.fetchItems() }.filter { it.name in listOf("cr_click", "web_shop_open", "web_shop_close") }
        assertEquals(listOf("cr_click", "web_shop_open", "web_shop_close"), events.map { it.name })
        assertTrue(events.all { it.payload.contains("\"payment_type\":\"webshop\"") })

        // A store product with no web shop: the store's purchase flow starts (and stays unpaid).
        runBlocking { manager.startConnection() }
        // With webShop null the product has no shop URL, which forces the store path.
        val storeAd = runBlocking {
            ProductDetailsRepository(manager, manager.cache, TaggedLogger("test"), Dispatchers.IO).transform(listOf(ad("raft_kit", webShop = null)))
        }.single()
        assertSame(ShowResult.NotCompleted, click(storeAd))
        // The purchase reaches purchaseManager's observer lambda as PENDING.
        assertEquals("raft_kit" to TormeraPurchaseStatus.PENDING, bought.single().id to bought.single().status)
    }

    /** Runs the main thread's tasks until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after idling, so the last round still runs main-thread tasks before the
            // timeout fails.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}

/** An ad of the manifest whose offer is the given product, not loaded yet. */
internal fun ad(productId: String, webShop: String? = "https://shop.example/offer/$productId?click={click_id}&lang={locale}") = Ad(
    "ad-$productId", 1, "video/mp4", 15, AdvertisingSource("high", "mid", "low"), AdvertisingConfig(1.5, null, null, false),
    AdvertisingAuction(1.5, 200, "standin"),
    Product.SimpleProduct(productId, ProductType.CONSUMABLE, "100 coins", null, null, null, null, null)
        .apply { webShopUrl = webShop; gameProductId = "gold_pack"; externalId = "order-7" },
    "campaign-1", false, true, Ad.Asset.Empty, null, null,
)

/** Buys the product as the ad's button does, through the store's purchase flow. */
internal fun buy(manager: InAppPurchaseManager, product: ProductInfo, activity: Activity): ShowResult {
    // Looks up the event handler, whose showWithOptions RenderProductAction receives.
    val handler = ComponentProvider.eventComponent(activity).getHandler()
    // Runs on IO so that the test thread stays free to idle the main looper while the purchase
    // flow posts to it.
    val outcome = CoroutineScope(Dispatchers.IO).async {
        RenderProductAction(manager, product, { handler.showWithOptions(it) }, PurchaseCheckout("gold_pack", "order-7"), activity).run()
    }
    // Polls until the deferred completes, keeping the main looper running.
    waitFor("the purchase") { outcome.isCompleted }
    // The deferred has already completed, so await returns at once or rethrows its failure.
    return runBlocking { outcome.await() }
}
