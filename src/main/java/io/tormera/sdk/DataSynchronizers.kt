package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A member of the SDK's synchronizer group (DataSynchronizerGroup): while started it
 * runs [sync] on the stored ads each time [due] holds for a monitor event, and stores what it
 * gives back; stop ends that, release drops its subscription.
 */
internal abstract class StoredAdsSynchronizer(
    private val monitor: BreathMonitor,
    private val ads: AdvertisingService,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : DataSynchronizer {
    private val started = AtomicBoolean(false)

    private val subscription = monitor.register { breath ->
        if (started.get() && due(breath)) {
            CoroutineScope(dispatcher).launch {
                try {
                    val stored = ads.getCached()
                    if (stored.isNotEmpty()) ads.store(sync(stored))
                } catch (e: Exception) {
                    logger.info { "sync - error = $e" }
                }
            }
        }
    }

    abstract fun due(breath: BreathState): Boolean

    abstract suspend fun sync(ads: List<Ad>): List<Ad>

    override fun release() {
        subscription.block.invoke()
    }

    override fun start() {
        if (!started.getAndSet(true)) monitor.start()
    }

    override fun stop() {
        if (started.getAndSet(false)) monitor.stop()
    }
}

/** Loads the assets that the stored ads still lack once the network is back. */
internal class AssetSynchronizer(
    monitor: BreathMonitor,
    ads: AdvertisingService,
    private val adLoader: AdResolver,
    logger: Logger,
    dispatcher: CoroutineDispatcher,
) : StoredAdsSynchronizer(monitor, ads, logger, dispatcher) {
    override fun due(breath: BreathState) = breath.trigger == TrafficSource.NETWORK && breath.network.isConnected

    override suspend fun sync(ads: List<Ad>): List<Ad> {
        val missing = ads.filter { it.asset !is Ad.Asset.Path }
        if (missing.isEmpty()) return ads
        val loaded = adLoader.resolveAds(missing).associateBy { it.id }
        return ads.map { loaded[it.id] ?: it }
    }
}

/** Gives the stored ads their products' store details again when the app comes to the foreground. */
internal class ProductDetailsSynchronizer(
    monitor: BreathMonitor,
    ads: AdvertisingService,
    private val productDetails: Transformer,
    logger: Logger,
    dispatcher: CoroutineDispatcher,
) : StoredAdsSynchronizer(monitor, ads, logger, dispatcher) {
    override fun due(breath: BreathState) = breath.trigger == TrafficSource.APP &&
        breath.app.type == AppStateMonitor.State.Visibility.FOREGROUND && breath.network.isConnected

    override suspend fun sync(ads: List<Ad>): List<Ad> = productDetails.transform(ads)
}

/**
 * Keeps the user context that the manifest request carried, for the manifest sync's comparison
 * (UserContextSerializer).
 */
internal class JsonSerializerAdapter(private val serializer: UserContextSerializer) : (UserContext) -> Unit {
    override fun invoke(sent: UserContext) {
        serializer.cachedJson = ComponentProvider.gson.toJsonTree(sent.userAttributes)
    }
}

/**
 * Whether the SDK runs inside a Unity game (its player class is there): only there does an active
 * purchase hold the ads back (PurchaseManager).
 */
internal class UnityEnvironmentCheck(@Suppress("UNUSED_PARAMETER") registry: ComponentProvider.Companion) : () -> Boolean {
    private val unity by lazy { runCatching { Class.forName("com.unity3d.player.UnityPlayer") }.isSuccess }

    override fun invoke(): Boolean = unity
}
