/*
 * Builds and holds the advertising and analytics services and exposes them through AdsSession.
 * initialize must run before session, getHandler or close, because both service fields are
 * lateinit and reading them earlier throws. The advertising repository combines the advertising
 * DAO with an in-memory ad cache owned by this container. The analytics handler receives the
 * shared caches and providers, a dedicated "analytics-events" scope and the IO dispatcher.
 */
package io.tormera.sdk

import android.content.Context

import io.tormera.sdk.internal.storage.room.TormeraDatabase

import kotlinx.coroutines.Dispatchers

internal class ServiceContainer(
    private val logger: Logger,
): AdsSession {
    private lateinit var advertising: AdvertisingService
    private lateinit var analytics: AnalyticsHandler
    /**
     * The cache is created with the container, so repeated initialize calls give each new
     * repository this same instance.
     */
    private val adCache = InMemoryAdCache()

    override fun session(): AdvertisingService = advertising
    override fun getHandler(): AnalyticsHandler = analytics

    fun initialize(
        appId: Long,
        context: Context,
        database: TormeraDatabase,
        idProvider: IdProvider,
        payloadFieldFilterer: PayloadFieldFilterer,
        payloadEnricher: AnalyticsParamsBuilder,
        sessionDepthCache: SessionDepthCache,
        mediationRevenueCache: MediationRevenueCache,
        usageStatCache: UsageStatCounter,
        generalStorageCache: GeneralStorageCache,
        eventsPriorityProvider: EventsPriorityProvider,
    ) {
        // One InMemoryAdCache instance serves as both the cache and its updater.
        val cacheService: AdvertisingService = AdvertisingRepository(
            database = database.advertisingDao(),
            cache = adCache,
            cacheUpdater = adCache,
            logger = TaggedLogger(ClassNameResolver.resolve(AdvertisingService::class.java)),
            ioDispatcher = Dispatchers.IO,
        )
        advertising = cacheService

        analytics = AnalyticsEventHandler(
            sessionStartTime = appId,
            context = context,
            database = database.analyticDao(),
            idProvider = idProvider,
            payloadFieldFilterer = payloadFieldFilterer,
            payloadEnricher = payloadEnricher,
            sessionDepthCache = sessionDepthCache,
            mediationRevenueCache = mediationRevenueCache,
            usageStatCache = usageStatCache,
            generalStorageCache = generalStorageCache,
            eventsPriorityProvider = eventsPriorityProvider,
            logger = TaggedLogger(ClassNameResolver.resolve(AnalyticsHandler::class.java)),
            analyticsDispatcher = TaskExecutors.createScope("analytics-events"),
            ioDispatcher = Dispatchers.IO,
        )
    }

    /**
     * This closes advertising first and then analytics. Calling it before initialize throws when
     * session() reads the unset field.
     */
    override fun close() {
        listOf<SdkComponent>(
            session(),
            getHandler()
        ).forEach { it.close() }
    }
}
