/*
 * Builds the SDK's shared components on first use and keeps each for the life of the process. Most
 * factories go through single, which checks the stored field, builds the component if it is
 * missing and stores the result, all under one lock. Factories call one another while building, so
 * asking for one component can build its whole chain; for example, httpClient first builds
 * networkMonitor and configProvider. Only the first call's context is used, and later calls return
 * the kept instance whatever context they pass. ensureInitialized needs appContext, which
 * ContextLoader sets, to be set first.
 */
package io.tormera.sdk

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import com.google.gson.Gson
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.internal.storage.room.TormeraDatabase
import kotlinx.coroutines.Dispatchers

/**
 * The SDK's component registry: each shared component is made once, on first use, from the
 * application context.
 */
class ComponentProvider {
    companion object {
        @JvmField
        val gson: Gson = Gson()

        /**
         * Guards every build done through single. Kotlin's synchronized is reentrant, so a factory
         * can call other factories while it holds this lock without deadlocking.
         */
        val lock = Any()

        /** When the SDK was loaded, on the boot-relative clock. */
        val initTime: Long = SystemClock.elapsedRealtime()

        /**
         * Each field below is written only by its factory's keep step and read only inside single,
         * under lock; none is set back to null.
         */
        private var storage: Storage? = null
        private var database: TormeraDatabase? = null
        private var idProvider: IdProvider? = null
        private var networkMonitor: NetworkMonitor? = null
        private var batteryMonitor: BatteryMonitor? = null
        private var configProvider: AdConfigProvider? = null
        private var httpClient: HttpClient? = null
        private var monotonicClock: ServerTimeSync? = null
        private var generalStorageCache: GeneralStorageCache? = null
        private var sessionDepthCache: SessionDepthCache? = null
        private var eventComponent: ServiceContainer? = null
        private var userContextCache: UserAttributesProvider? = null
        private var breathMonitor: BreathMonitor? = null
        private var purchaseCache: PurchaseStore? = null
        private var manifestCache: ManifestCache? = null
        private var capabilitiesCache: CapabilitiesCache? = null

        /** The active-purchases cache, made once by the first initialization. */
        @Volatile
        internal var activePurchasesCacheInstance: ActivePurchasesCache? = null

        /** The mediation revenue the analytics handler records and the manifest request carries. */
        internal val mediationRevenueCache = MediationRevenueCacheImpl()
        /**
         * Unlike the components above, this is made when the companion is initialized and needs no
         * context.
         */
        private val userContextMonitor = ObserverRegistry<Unit>(TaggedLogger("UserContextMonitor"))

        private fun <T> single(current: () -> T?, make: () -> T, keep: (T) -> Unit): T = synchronized(lock) {
            // On a miss, single builds and stores the component under the lock; on a hit, it
            // returns the stored one. If make throws, nothing is stored, so the next call tries
            // again. For example, the first storage(ctx) finds null, builds a SharedPrefsStorage
            // and keeps it, and a second call returns that same object.
            current() ?: make().also(keep)
        }

        internal fun storage(context: Context): Storage = single({ storage }, {
            // It takes the application context, so this long-lived object holds no Activity.
            SharedPrefsStorage(
                context.applicationContext.getSharedPreferences("TormeraStorage", Context.MODE_PRIVATE),
                TaggedLogger(ClassNameResolver.resolve(SharedPrefsStorage::class.java)),
            )
        }) { storage = it }

        internal fun database(context: Context): TormeraDatabase = single({ database }, {
            // Room applies these migrations when the stored schema is older. A schema change with
            // no matching migration makes Room fail when it opens the database.
            Room.databaseBuilder(context.applicationContext, TormeraDatabase::class.java, "tormera-database")
                .addMigrations(*DatabaseMigrations.migrations)
                .build()
        }) { database = it }

        internal fun idProvider(context: Context): IdProvider = single({ idProvider }, {
            // initialize runs inside make, before the instance is stored, so no caller gets an
            // IdProvider whose lateinit fields are unset. If it throws, nothing is kept.
            IdProvider().apply { initialize(context.applicationContext, storage(context)) }
        }) { idProvider = it }

        internal fun networkMonitor(context: Context): NetworkMonitor = single({ networkMonitor }, {
            NetworkMonitor(context.applicationContext, TaggedLogger(ClassNameResolver.resolve(NetworkMonitor::class.java)))
        }) { networkMonitor = it }

        internal fun batteryMonitor(context: Context): BatteryMonitor = single({ batteryMonitor }, {
            BatteryMonitor(context.applicationContext)
        }) { batteryMonitor = it }

        internal fun configProvider(context: Context): AdConfigProvider = single({ configProvider }, {
            // The context is not used; the provider reads the StateHolder singleton.
            AdConfigProvider(StateHolder.getInstance())
        }) { configProvider = it }

        internal fun httpClient(context: Context): HttpClient = single({ httpClient }, {
            // Building the client also builds networkMonitor and configProvider if they are
            // missing, inside the same lock.
            HttpApiClient(
                networkMonitor(context),
                TaggedLogger(ClassNameResolver.resolve(HttpApiClient::class.java)),
                configProvider(context),
            )
        }) { httpClient = it }

        internal fun generalStorageCache(context: Context): GeneralStorageCache = single({ generalStorageCache }, {
            GeneralStorageCache(storage(context))
        }) { generalStorageCache = it }

        internal fun monotonicClock(context: Context): MonotonicClock = single({ monotonicClock }, {
            // The clock is passed as a lambda, so elapsedRealtime is read each time it is asked
            // for, not once at build time.
            ServerTimeSync(
                generalStorageCache(context),
                httpClient(context),
                Dispatchers.IO,
                TaggedLogger(ClassNameResolver.resolve(ServerTimeSync::class.java)),
                { SystemClock.elapsedRealtime() },
            )
        }) { monotonicClock = it }

        /**
         * Not kept here; each call reads TormeraAds.dispatcherProvider afresh.
         */
        internal fun dispatcherProvider(): DispatcherProvider = TormeraAds.dispatcherProvider

        /** The application context that initialize gave the registry (ContextLoader). */
        @Volatile
        internal var appContext: Context? = null

        /** Makes the analytics handler, which the monitors report to, from the context initialize gave. */
        internal fun ensureInitialized() {
            // Throws IllegalStateException when appContext is still null, that is, before a
            // ContextLoader has been built.
            eventComponent(checkNotNull(appContext))
        }

        /**
         * Returns the same instance as generalStorageCache.
         */
        internal fun assetStore(context: Context): GeneralStorageCache = generalStorageCache(context)

        /**
         * Each call makes a new BillingConfigCache, over the one shared purchase store.
         */
        internal fun billingConfigCache(context: Context): BillingConfigCache = BillingConfigCache(purchaseCache(context))

        internal fun purchaseCache(context: Context): PurchaseStore = single({ purchaseCache }, {
            PurchaseStore(storage(context))
        }) { purchaseCache = it }

        /** The manifest last applied: its meta, token and rate limit (ManifestCache). */
        internal fun manifestCache(context: Context): ManifestCache = single({ manifestCache }, {
            ManifestCache(storage(context))
        }) { manifestCache = it }

        /** Segment control over the stored ads; a pending purchase shows in the purchases cache. */
        internal fun capabilitiesCache(context: Context): CapabilitiesCache = single({ capabilitiesCache }, {
            // Both lambdas are read only when called. Building this cache therefore does not build
            // eventComponent, and the purchase flag reads false until activePurchasesCacheInstance
            // is set.
            CapabilitiesCache(
                networkMonitor(context),
                { eventComponent(context).session() },
                { activePurchasesCacheInstance?.isEnabled() ?: false },
                Dispatchers.IO,
            )
        }) { capabilitiesCache = it }

        internal fun sessionDepthCache(context: Context): SessionDepthCache = single({ sessionDepthCache }, {
            SessionDepthCache(configProvider(context))
        }) { sessionDepthCache = it }

        internal fun userContextCache(context: Context): UserAttributesProvider = single({ userContextCache }, {
            UserAttributesProvider(storage(context))
        }) { userContextCache = it }

        internal fun userContextMonitor(): UserContextMonitor = userContextMonitor

        /**
         * Network and app-state changes as one stream; the app state follows the process lifecycle.
         */
        internal fun breathMonitor(context: Context): BreathMonitor = single({ breathMonitor }, {
            // The arguments are evaluated in order, so eventComponent(context) is built, if it is
            // missing, before the monitor is made.
            BreathMonitor(
                initTime,
                batteryMonitor(context),
                networkMonitor(context),
                AppStateMonitor(
                    TaggedLogger(ClassNameResolver.resolve(AppStateMonitor::class.java)),
                    Dispatchers.Main,
                    ProcessLifecycleOwner.get(),
                ),
                eventComponent(context).getHandler(),
                TaggedLogger(ClassNameResolver.resolve(BreathMonitor::class.java)),
            )
        }) { breathMonitor = it }

        /**
         * The stored ads and the analytics events handler.
         */
        internal fun eventComponent(context: Context): AdsSession = single({ eventComponent }, {
            // The payload filterer and the priority provider share this one provider.
            val configProvider = configProvider(context)
            ServiceContainer(TaggedLogger(ClassNameResolver.resolve(ServiceContainer::class.java))).apply {
                // The container is initialized before keep stores it. Other threads wait on the
                // lock and never get it half set up. The two idProvider(context) calls return the
                // same instance.
                initialize(
                    initTime,
                    context.applicationContext,
                    database(context),
                    idProvider(context),
                    PayloadFieldFilterer(configProvider),
                    AnalyticsParamsBuilder(
                        monotonicClock(context),
                        idProvider(context),
                        networkMonitor(context),
                        batteryMonitor(context),
                        StateHolder.getInstance(),
                        TokenCache(),
                        billingConfigCache(context),
                    ),
                    sessionDepthCache(context),
                    mediationRevenueCache,
                    UsageStatCounter(storage(context)),
                    generalStorageCache(context),
                    EventsPriorityProvider(configProvider),
                )
            }
        }) { eventComponent = it }
    }
}
