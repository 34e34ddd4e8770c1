package io.tormera.sdk

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ProcessLifecycleOwner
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
        BillingStandIn.reset()
    }

    @After
    fun unpaidStore() {
        BillingStandIn.reset()
        // The database outlives the test: the next ones start without these events.
        Thread.sleep(200)
        runBlocking { handler.removeByIds(handler.fetchItems().map { it.id }) }
    }

    /** The purchase components as initializeCoroutine joins them. */
    private fun purchaseManager(): PurchaseManager2 {
        val logger = TaggedLogger("test")
        val storage = ComponentProvider.storage(context)
        val breath = BreathMonitor(
            ComponentProvider.initTime, ComponentProvider.batteryMonitor(context), ComponentProvider.networkMonitor(context),
            AppStateMonitor(logger, Dispatchers.Main, ProcessLifecycleOwner.get()), handler, logger,
        )
        val purchaseCache = PurchaseStore(storage)
        return PurchaseManager2(
            context, breath, UserSessionStore(storage), { bought += it }, BillingConfigCache(storage),
            PurchaseManager(purchaseCache, { true }, logger, Dispatchers.IO), purchaseCache, handler, logger, Dispatchers.IO,
        )
    }

    private fun buy(manager: PurchaseManager2, product: ProductDetails2, activity: Activity): ShowResult {
        val outcome = CoroutineScope(Dispatchers.IO).async {
            RenderProductAction(manager, product, { handler.showWithOptions(it) }, PurchaseCheckout("gold_pack", "order-7"), activity).run()
        }
        waitFor { outcome.isCompleted }
        return runBlocking { outcome.await() }
    }

    @Test
    fun storePricesThenAnUnpaidPurchaseGrantsNothingAndAPaidOneIsConsumedObservedAndStored() {
        val manager = purchaseManager()
        runBlocking { manager.startConnection() }
        val products = runBlocking {
            manager.filterProducts(listOf(AdReference("coins_100", ProductType2.CONSUMABLE), AdReference("pearls", ProductType2.CONSUMABLE)))
        }
        val coins = products.single { it is ProductDetails2 } as ProductDetails2
        assertEquals("€0.99", coins.formattedPrice)
        assertEquals("EUR", coins.priceCurrencyCode)
        // Not in the store's catalogue: the store's answer is kept as the reason.
        assertEquals("product_data_for_type_missing", billingResponseCodeToString((products.single { it is UnavailableProduct } as UnavailableProduct).errorCode))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(ShowResult.NotCompleted, buy(manager, coins, activity))
        assertEquals(TormeraPurchaseStatus.PENDING, bought.single().status)
        assertTrue(BillingStandIn.owned.isEmpty() && BillingStandIn.consumed.isEmpty())

        BillingStandIn.paid = true
        val paid = buy(manager, coins, activity) as ShowResult.PurchaseDone
        waitFor { BillingStandIn.consumed == listOf(paid.purchaseToken) }
        val product = bought.last()
        assertEquals(listOf("coins_100", "gold_pack", "order-7", "DE"), listOf(product.id, product.gameProductId, product.externalId, product.billingCountryCode))
        assertEquals(TormeraPurchaseStatus.PURCHASED to 0.99, product.status to product.price)
        // The purchase event is stored under its (hidden) name.
        waitFor { runBlocking { handler.fetchItems() }.any { it.payload.contains(paid.purchaseToken) } }
        val completed = runBlocking { handler.fetchItems() }.filter { it.payload.contains(paid.purchaseToken) }
        assertEquals(listOf(TypeNameMapper.nameOf(1)), completed.map { it.name })
    }

    /** Runs the main thread's tasks until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
