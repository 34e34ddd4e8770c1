/*
 * Fetches a remote Manifest, applies it to local storage and the ad session, and reports each
 * stage as an analytics event through the session handler. The two entry points are syncManifest
 * and initialise. Both call fetchManifest for the network step and runTriggerSync for the apply
 * step, which calls refreshIfChanged, updateAds and logManifestSyncSuccess in turn. The catch
 * blocks split failures by type: an SdkException, which fetchManifest makes from request errors,
 * is logged as manifest_fetch_failed, and any other exception is logged as
 * manifest_data_sync_failed. State shared across calls is the started flag, the stored manifest
 * and generalStorageCache.
 */
package io.tormera.sdk

import android.content.Context
import java.net.MalformedURLException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onManifestApplied runs after each successful apply, and onUserContextSent receives the
 * userContext of every response returned by the service before the manifest is processed.
 */
internal class ManifestSyncManager(
    private val context: Context,
    private val service: ManifestClient,
    private val repository: AdsSession,
    private val generalStorageCache: GeneralStorageCache,
    private val manifestStorage: Storage,
    private val manifestCacheUpdater: ResultConsumer,
    private val capabilitiesCacheUpdater: ManifestConsumer,
    private val adAssetCacheCleaner: AdAssetCacheCleaner,
    private val purchaseClient: BillingConnection,
    private val activePurchasesCache: ActivePurchasesCache,
    private val assetLoader: AdResolver,
    private val dataLoader: Transformer,
    private val monotonicClock: MonotonicClock,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
    private val onManifestApplied: () -> Unit,
    private val onUserContextSent: (UserContext) -> Unit,
) {
    // Flips on the first refreshIfChanged of this instance; compare-and-set lets exactly one caller win.
    private val started = AtomicBoolean(false)

    /**
     * Applies a fetched manifest in a fixed order: an optional asset wipe, cache and storage
     * writes, a handler clear, the ad refresh, a second cache update together with capabilities,
     * enabling the manifest, then the success event and callback. An exception in updateAds
     * propagates before setManifestEnabled and before the success event.
     */
    private suspend fun runTriggerSync(
        oldManifest: Manifest?,
        newManifestData: Manifest,
        trigger: UpdateReason,
        elapsedTimer: ElapsedTimer,
    ) {
        // A missing old manifest or a null flag counts as test mode off, so a first manifest never
        // triggers the wipe.
        val oldTestMode = oldManifest?.meta?.testModeEnabled ?: false
        val newTestMode = newManifestData.meta.testModeEnabled ?: false

        // Leaving test mode drops every cached ad
        if (oldTestMode && !newTestMode) {
            // Example: old testModeEnabled=true and new=null gives newTestMode false, so the wipe
            // runs before the new manifest is stored.
            cleanAdAssets()
        }

        manifestCacheUpdater.accept(newManifestData)
        manifestStorage.setManifest(newManifestData)

        // Runs before updateAds and the success event, so any clearing happens before those ads
        // are stored and before that event is sent.
        refreshIfChanged(oldManifest, newManifestData)

        updateAds(newManifestData)

        manifestCacheUpdater.accept(newManifestData)
        capabilitiesCacheUpdater.accept(newManifestData)

        // Reached only when updateAds returned without throwing.
        manifestStorage.setManifestEnabled(newManifestData)

        logManifestSyncSuccess(trigger, elapsedTimer)

        // Exceptions from the callback are caught and dropped, so a failing listener cannot turn a
        // completed sync into a manifest_data_sync_failed event.
        try {
            onManifestApplied()
        } catch (e: Exception) {
        }
    }

    /**
     * With no old manifest, the old eventsPriority reads as null, so it counts as changed unless
     * the new value is null too.
     */
    private suspend fun refreshIfChanged(oldManifest: Manifest?, newManifestData: Manifest) {
        val eventsPriorityChanged = oldManifest?.meta?.eventsPriority != newManifestData.meta.eventsPriority
        // Also clear once per instance: the first sync of this manager always clears,
        // and compare-and-set keeps that to a single caller.
        val firstRunOfThisInstance = started.compareAndSet(false, true)
        if (eventsPriorityChanged || firstRunOfThisInstance) {
            // A failing clearAll never stops the sync.
            try {
                repository.getHandler().clearAll()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Converts the manifest to offers, loads their assets, stores the resulting ads and flags
     * cached ads that are absent from the offers. It throws only when offers exist but none got a
     * Path asset, so a partial load is accepted.
     */
    private suspend fun updateAds(manifestData: Manifest) {
        val newOffers = manifestData.toOffers().toMutableList()

        // This snapshot is taken before storing, so markNewAds compares the previous set against
        // the new offers.
        val currentAds = repository.session().getCached()

        // With no offers, every cached ad becomes outdated and nothing is loaded; for example,
        // cached ids {a,b} are both flagged.
        if (newOffers.isEmpty()) {
            markNewAds(currentAds, newOffers)
            return
        }

        // Load the assets of the new offers
        val offersWithAssets = assetLoader.resolveAds(newOffers)

        // Offers whose asset is not a Path count as failed. Example: 3 offers with 1 Path
        // continue; 3 offers with 0 Path throw.
        val loadedAssets = offersWithAssets.filter { it.asset is Ad.Asset.Path }
        if (loadedAssets.isEmpty()) {
            throw DataSyncException(
                DataSyncException.ErrorType.ASSETS_FAILED_TO_LOAD,
                "No assets loaded",
            )
        }

        // Turn the offers into ads and store them
        val ads = dataLoader.transform(offersWithAssets)
        // The stored ads come from every resolved offer, including the ones without a Path asset.
        repository.session().store(ads)

        // Passes newOffers rather than the resolved list, so ids are compared against the offers
        // as converted from the manifest.
        markNewAds(currentAds, newOffers)
    }

    /**
     * Matching is by id only. Example: cached {a,b,c} and offers {b,d} flag a and c and write them
     * back; d plays no part.
     */
    private suspend fun markNewAds(
        currentAds: List<Ad>,
        newOffers: List<Ad>,
    ) {
        // Mark outdated ads
        val outdatedAds = currentAds.filter { current ->
            newOffers.none { next -> next.id == current.id }
        }

        // The store is skipped when no ad changed.
        if (outdatedAds.isEmpty()) {
            return
        }

        // The cached Ad objects are changed in place and then stored back.
        outdatedAds.forEach { it.isOutdated = true }
        repository.session().store(outdatedAds)
    }

    /**
     * Reads the cached ads before clearing the session so their images can still be removed
     * afterwards. It is called when test mode is left and on a 204 response.
     */
    private suspend fun cleanAdAssets() {
        // Чистим все ads
        val cleanedAds = repository.session().getCached()

        // удаляем те, что сейчас загружены

        repository.session().clear()
        adAssetCacheCleaner.cleanImageCache(cleanedAds)
    }

    /**
     * Called only on the cached path of initialise. It does nothing when there are no inactive
     * ads.
     */
    private suspend fun purgeExpiredAds() {
        val expiredAds = repository.session().getInactive()

        if (expiredAds.isEmpty()) {
            return
        }

        repository.session().deleteAll(expiredAds)
        adAssetCacheCleaner.cleanImageCache(expiredAds)
    }

    /**
     * Under generalStorageCache.lock, it swaps in the current time as the last successful sync and
     * persists the whole state, then reports the age of the previous value along with the active
     * ads.
     */
    private fun logManifestSyncSuccess(trigger: UpdateReason, elapsedTimer: ElapsedTimer) {
        val currentTime = System.currentTimeMillis()
        var prevSyncTimestamp: Long? = null
        synchronized(generalStorageCache.lock) {
            prevSyncTimestamp = generalStorageCache.state.timestampSinceLastSuccessfulManifestDataSync
            generalStorageCache.state.timestampSinceLastSuccessfulManifestDataSync = currentTime
            generalStorageCache.storage.generalStorage = generalStorageCache.state
        }

        // A first success has no previous timestamp, so this gives 0. Example: previous 1000 and
        // now 61000 give 60000.
        val timeSinceLastChange = currentTime - (prevSyncTimestamp ?: currentTime)
        val currentAds = repository.session().getActive()
        val handler = repository.getHandler()

        val properties = mapOf(
            "trigger" to trigger.trigger,
            "time_since_last_change" to timeSinceLastChange.toString(),
            "wall_time" to elapsedTimer.elapsedMillis.toString(),
        )

        // All three lists follow the order of currentAds, so index i in each describes the same
        // ad. A null campaignId is sent as "unknown".
        val eventData = mapOf(
            "ads" to currentAds.map { it.id },
            "asset_states" to currentAds.map {
                // Any asset other than a Path is reported as failed.
                var state = "failed"
                if (it.asset is Ad.Asset.Path) state = "loaded"
                state
            },
            "ad_campaigns" to currentAds.map { it.campaignId ?: "unknown" },
        )
        handler.showWithOptions(
            AnalyticEventMeta(
                name = "manifest_data_sync_success",
                payload = properties,
                stringListPayload = eventData,
            ),
        )
    }

    /**
     * Waits on the clock, performs the request, maps any exception from it into an SdkException,
     * then sends manifest_fetch_success and returns the manifest. monotonicClock.sync() is outside
     * the try, so its exceptions reach the caller unmapped.
     */
    private suspend fun fetchManifest(
        trigger: UpdateReason,
        elapsedTimer: ElapsedTimer,
    ): Manifest {
        // 1. Ждём сигнал от таймера
        monotonicClock.sync()

        // 2. Выполняем запрос и обрабатываем ошибки
        val response = try {
            // The callback and the 204 handling run inside the try, so exceptions from them are
            // mapped too, falling into the last branch.
            service.fetchManifest(context).also { response ->
                // Передаём userContext из ответа
                onUserContextSent(response.userContext)

                // 204 No Content — очищаем все закэшированные ads
                if (response.responseCode == 204) {
                    cleanAdAssets()
                }
            }
        } catch (e: Exception) {
            // The mapping is: MalformedURLException to MALFORMED_URL, MessageError to
            // INTERNAL_NETWORK_ERROR, ReasonError to RESPONSE_SERIALIZATION, and CodeError to
            // API_KEY_MISMATCH when its message is "409", otherwise to UNACCEPTABLE_STATUS_CODE.
            // Anything else becomes INTERNAL_NETWORK_ERROR. The caught message is carried over in
            // every branch.
            throw when (e) {
                is MalformedURLException -> SdkException(
                    type = SdkException.ErrorType.MALFORMED_URL,
                    message = e.message,
                )

                is ApiException -> when (e) {
                    is ApiException.MessageError -> SdkException(
                        type = SdkException.ErrorType.INTERNAL_NETWORK_ERROR,
                        message = e.message,
                    )

                    is ApiException.ReasonError -> SdkException(
                        type = SdkException.ErrorType.RESPONSE_SERIALIZATION,
                        message = e.message,
                    )

                    is ApiException.CodeError -> SdkException(
                        type = if (e.message == "409") SdkException.ErrorType.API_KEY_MISMATCH else SdkException.ErrorType.UNACCEPTABLE_STATUS_CODE,
                        message = e.message,
                    )
                }

                else -> SdkException(
                    type = SdkException.ErrorType.INTERNAL_NETWORK_ERROR,
                    message = e.message,
                )
            }
        }

        val manifestModelData = response.manifest

        // 3. Обновляем кэш покупок после успешного запроса
        val purchasedProducts = activePurchasesCache.getStoredIds()

        // 4. Логируем успешный фетч манифеста
        val properties = mapOf(
            "trigger" to trigger.trigger,
            "wall_time" to elapsedTimer.elapsedMillis.toString(),
        )

        // A null stored set is sent as an empty list.
        val eventData = mapOf(
            "purchased_products" to (purchasedProducts?.toList() ?: emptyList<String>()),
        )

        repository.getHandler().showWithOptions(
            AnalyticEventMeta(
                name = "manifest_fetch_success",
                payload = properties,
                stringListPayload = eventData,
            ),
        )

        return manifestModelData
    }

    /**
     * Rethrows every failure after logging it. fetchTimer covers the request and syncTimer covers
     * the apply step, so the two events report separate wall times.
     */
    suspend fun syncManifest(trigger: UpdateReason) {
        activePurchasesCache.storeAdvertising(purchaseClient)

        val fetchTimer = ElapsedTimer()
        val syncTimer = ElapsedTimer()

        try {
            // The stored manifest is the base for the test-mode and eventsPriority comparisons; it
            // is null on a first run.
            val cachedConfig = manifestStorage.manifest
            val oldManifest = cachedConfig?.manifest

            // Фетчим новый манифест
            fetchTimer.startTimeMillis = System.currentTimeMillis()
            val newManifestData = fetchManifest(trigger, fetchTimer)

            // Стартуем таймер обработки и сохранения
            syncTimer.startTimeMillis = System.currentTimeMillis()

            runTriggerSync(oldManifest, newManifestData, trigger, syncTimer)
        } catch (e: SdkException) {
            // Логируем ошибку фетча манифеста

            // Обновляем кэш покупок (чтобы в логах были актуальные данные)
            val purchasedProducts = activePurchasesCache.getStoredIds()

            // Here reason carries the error type's message, while the apply-failure event sends
            // its code.
            val properties = mapOf(
                "trigger" to trigger.trigger,
                "reason" to e.type.message,
                "detailed_reason" to e.message,
                "wall_time" to fetchTimer.elapsedMillis.toString(),
            )

            val eventData = mapOf(
                "purchased_products" to (purchasedProducts?.toList() ?: emptyList()),
            )

            repository.getHandler()
                .showWithOptions(
                    AnalyticEventMeta(
                        name = "manifest_fetch_failed",
                        payload = properties,
                        stringListPayload = eventData,
                    ),
                )

            // The same exception is rethrown after logging.
            throw e
        } catch (e: Exception) {
            // Логируем ошибку обработки манифеста
            val error = e.toSdkException()

            // The conversion is used only for the event fields; the caught exception itself is
            // rethrown.
            repository.getHandler().showWithOptions(
                AnalyticEventMeta(
                    name = "manifest_data_sync_failed",
                    payload = mapOf(
                        "trigger" to trigger.trigger,
                        "reason" to error.type.code,
                        "detailed_reason" to error.message,
                        "wall_time" to syncTimer.elapsedMillis.toString(),
                    ),
                ),
            )

            throw e
        }
    }

    /**
     * Initialise manifest: without an applied cached manifest, fetch and apply a fresh one;
     * otherwise refresh ads from the cached manifest and fetch a new one in the background.
     * [onComplete] runs once the fetch-and-apply step has finished, whether it failed or not.
     */
    suspend fun initialise(onComplete: () -> Unit) {
        activePurchasesCache.storeAdvertising(purchaseClient)

        var updateReason = UpdateReason.SYNCHRONOUS_INITIALIZATION
        val cachedConfig = manifestStorage.manifest
        val oldManifest = cachedConfig?.manifest
        // A stored manifest counts as cached unless adsApplied is exactly false, so a null flag
        // still counts. Example: with a manifest present and adsApplied=false, cachedManifest is
        // null and the fresh path runs, while oldManifest is still used for the comparisons.
        val cachedManifest = oldManifest?.takeIf { cachedConfig?.adsApplied != false }
        val fetchTimer = ElapsedTimer()
        val syncTimer = ElapsedTimer()

        if (cachedManifest == null) {
            // FRESH START: download the manifest and process its assets
            try {
                fetchTimer.startTimeMillis = System.currentTimeMillis()
                val newManifestData = fetchManifest(updateReason, fetchTimer)

                syncTimer.startTimeMillis = System.currentTimeMillis()
                // oldManifest can be non-null here when its ads were not applied, so the test-mode
                // and priority checks still compare against it.
                runTriggerSync(oldManifest, newManifestData, updateReason, syncTimer)
            } catch (e: SdkException) {
                val purchasedProducts = activePurchasesCache.getStoredIds()
                val properties = mapOf(
                    "trigger" to updateReason.trigger,
                    "reason" to e.type.message,
                    "detailed_reason" to e.message,
                    "wall_time" to fetchTimer.elapsedMillis.toString(),
                )
                val eventData = mapOf(
                    "purchased_products" to (purchasedProducts?.toList() ?: emptyList()),
                )

                repository.getHandler()
                    .showWithOptions(AnalyticEventMeta(name = "manifest_fetch_failed", payload = properties, stringListPayload = eventData))

                throw e
            } catch (e: Exception) {
                val error = e.toSdkException()

                repository.getHandler().showWithOptions(
                    AnalyticEventMeta(
                        name = "manifest_data_sync_failed",
                        payload = mapOf(
                            "trigger" to updateReason.trigger,
                            "reason" to error.type.code,
                            "detailed_reason" to error.message,
                            "wall_time" to syncTimer.elapsedMillis.toString(),
                        ),
                    ),
                )

                throw e
            } finally {
                // On the fresh path this runs after both success and failure, before any exception
                // leaves initialise.
                onComplete()
            }
            return
        }

        // ALREADY INITIALISED: refresh ads from the cached manifest, fetch the new one below
        purgeExpiredAds()

        // An error from applying the cached manifest is held back so the background fetch below
        // still starts.
        var pendingError: Exception? = null

        try {
            syncTimer.startTimeMillis = System.currentTimeMillis()
            // Reapplies the cached manifest's offers without a network call; the background fetch
            // then replaces them.
            updateAds(cachedManifest)
            logManifestSyncSuccess(updateReason, syncTimer)
        } catch (e: Exception) {
            pendingError = e

            val error = e.toSdkException()

            repository.getHandler().showWithOptions(
                AnalyticEventMeta(
                    name = "manifest_data_sync_failed",
                    payload = mapOf(
                        "trigger" to updateReason.trigger,
                        "reason" to error.type.code,
                        "detailed_reason" to error.message,
                        "wall_time" to syncTimer.elapsedMillis.toString(),
                    ),
                ),
            )
        }

        // ASYNCHRONOUS
        CoroutineScope(ioDispatcher).launch {
            // The background job uses its own apply timer but reuses fetchTimer from the enclosing
            // call.
            val asyncSyncTimer = ElapsedTimer()
            // updateReason is a captured var, so from here on this job's events report the
            // asynchronous reason.
            updateReason = UpdateReason.ASYNCHRONOUS_INITIALIZATION

            try {
                fetchTimer.startTimeMillis = System.currentTimeMillis()
                val newManifestData = fetchManifest(updateReason, fetchTimer)

                asyncSyncTimer.startTimeMillis = System.currentTimeMillis()
                // cachedManifest is non-null on this path and serves as the comparison base.
                runTriggerSync(cachedManifest, newManifestData, updateReason, asyncSyncTimer)
            } catch (e: SdkException) {
                val purchasedProducts = activePurchasesCache.getStoredIds()
                val properties = mapOf(
                    "trigger" to updateReason.trigger,
                    "reason" to e.type.message,
                    "detailed_reason" to e.message,
                    "wall_time" to fetchTimer.elapsedMillis.toString(),
                )
                val eventData = mapOf(
                    "purchased_products" to (purchasedProducts?.toList() ?: emptyList()),
                )

                // Failures in this job are logged but not rethrown, because nothing awaits the
                // launched job.
                repository.getHandler()
                    .showWithOptions(AnalyticEventMeta(name = "manifest_fetch_failed", payload = properties, stringListPayload = eventData))
            } catch (e: Exception) {
                val error = e.toSdkException()

                repository.getHandler().showWithOptions(
                    AnalyticEventMeta(
                        name = "manifest_data_sync_failed",
                        payload = mapOf(
                            "trigger" to updateReason.trigger,
                            "reason" to error.type.code,
                            "detailed_reason" to error.message,
                            "wall_time" to asyncSyncTimer.elapsedMillis.toString(),
                        ),
                    ),
                )
            } finally {
                // On the cached path onComplete runs from the background job, possibly after
                // initialise has already returned or thrown.
                onComplete()
            }
        }

        // Thrown only after the fetch job is launched, so a failed cached apply still leads to a
        // fresh fetch.
        pendingError?.let { throw it }
    }
}
