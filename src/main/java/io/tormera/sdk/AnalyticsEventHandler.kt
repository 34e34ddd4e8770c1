/*
 * Records analytics events in a local event store, reads them back, and prunes or re-prioritizes
 * them there. Every recording entry point (show, showWithOptions, prepare, prepareWithOptions,
 * release, initialize) funnels into showAd. showAd resolves the priority and drops IGNORE events.
 * It then merges and filters the payload, feeds the session-depth and mediation-revenue caches,
 * and writes a StorableAnalyticEvent on the IO dispatcher. fetchItems converts stored rows for
 * callers, while removeByIds, clearAll and close delete, reconcile or flush them. sessionStartTime
 * is the shared baseline for each event's time_since_init.
 */
package io.tormera.sdk

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.SystemClock
import com.google.gson.reflect.TypeToken
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import java.lang.reflect.Type
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AnalyticsEventHandler(
    private val sessionStartTime: Long,
    private val context: Context,
    private val database: AnalyticEventDao,
    private val idProvider: IdProvider,
    private val payloadFieldFilterer: PayloadFieldFilterer,
    private val payloadEnricher: AnalyticsParamsBuilder,
    private val sessionDepthCache: SessionDepthCache,
    private val mediationRevenueCache: MediationRevenueCache,
    private val usageStatCache: UsageStatCounter,
    private val generalStorageCache: GeneralStorageCache,
    private val eventsPriorityProvider: EventsPriorityProvider,
    private val logger: Logger,
    private val analyticsDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
) : AnalyticsHandler {

    /**
     * The callback is registered for StorableAnalyticEvent rows only, and the caller holds the
     * returned subscription.
     */
    override fun observeChanges(changed: () -> Unit): ChangeSubscription {
        logger.d("onDataChanged")
        return database.onChange(type = StorableAnalyticEvent::class.java, changed = changed)
    }

    override suspend fun fetchItems(): List<AnalyticsEvent> {
        logger.d("getAll")

        // A failing read yields an empty list instead of an exception, so callers cannot tell a
        // read error from an empty store.
        val events = try {
            database.getAll()
        } catch (e: Exception) {
            emptyList()
        }

        // Stored timestamps are epoch milliseconds and are turned into ISO 8601 strings here.
        return events.map {
            AnalyticsEvent(
                id = it.id,
                name = it.name,
                timestamp = Iso8601Formatter.formatIso8601(Date(it.timestamp)),
                payload = it.payload,
                sessionId = it.sessionId,
                cookieId = it.cookieId,
                priority = it.priority,
            )
        }
    }

    /**
     * Sends at most one install_info event per stored flag, guarded by generalStorageCache.
     */
    override fun initialize(context: Context) {
        // This check is only an early exit; the guard that decides whether to send is
        // setFlagIfNotSet further down.
        val needsTrack = generalStorageCache.isFlagSet().not()
        if (!needsTrack) {
            logger.d("saveInstallInfoIfNeeded - already tracked")
            return
        }

        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            val firstInstallTime = info.firstInstallTime

            // The install-source lookup has its own try, so if it fails the event is still sent
            // with install_timestamp alone.
            val installSourceInfo = try {
                val pm = context.packageManager
                val packageName = context.packageName
                // API 30 and above use getInstallSourceInfo; older versions fall back to
                // getInstallerPackageName with no initiating package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val sourceInfo = pm.getInstallSourceInfo(packageName)
                    val installingPkg = sourceInfo.installingPackageName ?: "unknown"
                    val initiatingPkg = sourceInfo.initiatingPackageName
                    // packageSource exists only from API 33, so its constants map to codes 1 to 4
                    // there, and 5 is used on every path where it is unavailable.
                    val isPreloaded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        when (sourceInfo.packageSource) {
                            PackageInstaller.PACKAGE_SOURCE_UNSPECIFIED -> 3
                            PackageInstaller.PACKAGE_SOURCE_STORE -> 1
                            PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE -> 2
                            else -> 4
                        }
                    } else {
                        5
                    }
                    InstallSourceInfo(
                        installingPackageName = installingPkg,
                        initiatingPackageName = initiatingPkg,
                        packageSource = isPreloaded,
                    )
                } else {
                    val installerPackageName = pm.getInstallerPackageName(packageName) ?: "unknown"
                    InstallSourceInfo(
                        installingPackageName = installerPackageName,
                        initiatingPackageName = null,
                        packageSource = 5,
                    )
                }
            } catch (e: Exception) {
                logger.d("saveInstallInfoIfNeeded - getInstallSourceInfo failed")
                null
            }

            // Only the call for which setFlagIfNotSet reports that it set the flag goes on to
            // send; otherwise it returns without an event.
            val shouldWrite = generalStorageCache.setFlagIfNotSet()
            if (!shouldWrite) {
                logger.d("saveInstallInfoIfNeeded - flag already set, skip")
                return
            }

            // Values may be null: initiating_package_name is null below API 30, and package_source
            // is null when the code is 0.
            val eventPayload = buildMap<String, String?> {
                put("install_timestamp", firstInstallTime.toString())
                if (installSourceInfo != null) {
                    put("installing_package_name", installSourceInfo.installingPackageName)
                    put("initiating_package_name", installSourceInfo.initiatingPackageName)
                    put("package_source",
                        if (installSourceInfo.packageSource != 0) {
                            PackageSourceNames.nameOf(installSourceInfo.packageSource)
                                .lowercase()
                        } else {
                            null
                        }
                    )
                }
            }
            // HIGHEST is only the default here; eventsPriorityProvider can still override it
            // inside showAd.
            showWithOptions(
                AnalyticEventMeta(
                    name = "install_info",
                    payload = eventPayload,
                    priority = Priority.HIGHEST,
                )
            )
            logger.d("saveInstallInfoIfNeeded - tracked, firstInstallTime=$firstInstallTime")
        } catch (e: Exception) {
            logger.d("saveInstallInfoIfNeeded - failed to get firstInstallTime")
        }
    }

    /**
     * With a null ad, every ad-derived argument passed on is null.
     */
    override fun show(
        event: AnalyticEventMeta,
        ad: TormeraAdBase?,
        networkState: NetworkState?,
        clickSource: ClickSource?
    ) {
        showAd(
            event = event,
            adType = ad?.adType,
            advertising = ad?.advertising,
            objectId = ad?.objectId,
            adFlowSource = ad?.adFlowSource,
            segmentControlState = ad?.segmentControlState,
            networkState = networkState,
            clickSource = clickSource,
            extras = ad?.extras,
            renderType = ad?.renderType,
        )
    }

    /**
     * Returns at once; all work runs in a fire-and-forget coroutine on analyticsDispatcher, so
     * callers see neither its completion nor its errors.
     */
    override fun showAd(
        event: AnalyticEventMeta,
        adType: AdType?,
        advertising: Ad?,
        objectId: String?,
        adFlowSource: AdFlowParams?,
        segmentControlState: SegmentControlState?,
        networkState: NetworkState?,
        clickSource: ClickSource?,
        extras: Map<String, Any>?,
        renderType: Overlay?,
        timestamps: EventTimestamps?,
    ) {
        logger.d("${event.name} saved into database")
        logger.d("execute: $event, adType: $adType")
        CoroutineScope(analyticsDispatcher).launch() {
            // A priority from the provider overrides the event's own; null keeps the event's
            // priority.
            val priority = eventsPriorityProvider.priorityFor(event) ?: event.priority
            val isBlocked = priority == Priority.IGNORE
            if (isBlocked) {
                return@launch
            }

            // Without caller timestamps, both clocks are read inside the coroutine, so the time is
            // when it runs, not when showAd was called.
            val stamps = timestamps ?: EventTimestamps(System.currentTimeMillis(), SystemClock.elapsedRealtime())

            val eventDate = Date(stamps.currentTimeMillis)
            // Offset from sessionStartTime, for example a start of 10000 and a now of 25500 gives
            // time_since_init "15500".
            val timeElapsed = stamps.elapsedRealtime - sessionStartTime
            val sessionId = idProvider.sessionState.id
            val cookieId = idProvider.cookieIdProvider.cookieId

            // Extras values are stringified with toString.
            val extraPayload = (extras ?: emptyMap<String, Any>()).mapValues {it.value.toString()}
            val orderPayload = hashMapOf<String, String>(
                "time_since_init" to timeElapsed.toString(),
            )

            // startTime carries only a caller-supplied elapsedRealtime and is null when the
            // timestamps were defaulted above.
            val diagnosticsParams = payloadEnricher.buildParams(
                context = context,
                adType = adType,
                ad = advertising,
                eventObjectId = objectId,
                extras = adFlowSource,
                segmentState = segmentControlState,
                connectionSource = networkState,
                uiClickSource = clickSource,
                overlay = renderType,
                timestamp = Iso8601Formatter.formatIso8601(eventDate),
                startTime = timestamps?.elapsedRealtime,
            )
            val infoPayload = when (priority) {
                Priority.LOWEST -> emptyMap<String, String>()
                else -> payloadEnricher.getIdentifiers()
            }
            // With map plus, later maps win on duplicate keys, so extras override time_since_init,
            // which overrides event.payload, identifiers and diagnostics in that order.
            val authTokens = diagnosticsParams + infoPayload + event.payload + orderPayload + extraPayload
            val filteredPayload = payloadFieldFilterer.filter(payload = authTokens)
            val exclusions = payloadFieldFilterer.getMatchers()
            // List-valued entries skip filter() and are checked separately: a key is dropped if
            // any matcher matches the key together with its list.
            val safePayload = event.stringListPayload.filterKeys { key ->
                !exclusions.any { it.matchesAny(key, event.stringListPayload[key]!!) }
            }
            // List entries are added last, so they replace scalar fields with the same key.
            val payloadJsonMap = filteredPayload + safePayload

            // Both caches receive the final filtered payload before the row is written.
            sessionDepthCache.send(SessionDepthAnalyticEvent(name = event.name, payload = payloadJsonMap))
            mediationRevenueCache.onMediationEvent(MediationEvent(type = event.name, params = payloadJsonMap))

            // The id is a fresh UUIDv7, and the timestamp is stored as epoch milliseconds.
            val dto = StorableAnalyticEvent(
                id = UUIDv7.generate().toString(),
                name = event.name,
                timestamp = eventDate.time,
                sessionId = sessionId,
                cookieId = cookieId,
                payload = ComponentProvider.gson.toJson(payloadJsonMap),
                priority = priority
            )
            logger.d("execute: event $event")

            withContext(ioDispatcher) {
                database.dispatchAsync(dto)
            }
        }
    }

    override fun showWithOptions(
        event: AnalyticEventMeta,
        adType: AdType?,
        networkState: NetworkState?,
        extras: Map<String, Any>?,
    ) {
        showAd(
            event = event,
            adType = adType,
            advertising = null,
            objectId = null,
            adFlowSource = null,
            segmentControlState = null,
            networkState = networkState,
            clickSource = null,
            extras = extras,
            renderType = null,
        )
    }

    /**
     * Increments the hide counter for this ad type and records hide_attempt with the new count.
     */
    override fun prepare(adType: AdType) {
        val hideCount = usageStatCache.increaseHideCounterFor(adType)
        showWithOptions(
            AnalyticEventMeta(
                name = "hide_attempt",
                payload = mapOf("count" to hideCount.toString()),
            ),
            adType
        )
    }

    override fun prepareWithOptions(
        adType: AdType,
        adFlowSource: AdFlowParams,
        extras: Map<String, Any>?
    ) {
        val showCount = usageStatCache.increaseShowCounterFor(adType)
        // Keys from adFlowSource.buildParams() come after count, so a duplicate count key from
        // them wins.
        val meta = AnalyticEventMeta(
            name = "show_attempt",
            payload = mapOf("count" to showCount.toString()) + adFlowSource.buildParams(),
        )
        showWithOptions(
            meta, adType, null, extras
        )
    }

    /**
     * Does not block; the flush runs in a new coroutine on ioDispatcher.
     */
    override fun close() {
        logger.d("tryToSendEvents...")
        val scope = CoroutineScope(ioDispatcher)
        scope.launch {
            logger.d("tryToSendEvents ...")
            database.flush()
        }
    }

    override suspend fun removeByIds(ids: List<String>) {
        logger.d("deleteEvents - ids = $ids")
        database.deleteByIds(ids)
    }

    /**
     * Reconciles stored events with the current priority configuration, hard-deleting events now
     * mapped to IGNORE and rewriting others with a lower mapped value.
     */
    override suspend fun clearAll() {
        logger.d("clear: ENTRY")
        val allEvents = try {
            database.getAll()
        } catch (e: Exception) {
            logger.d("clear: database.getAll() FAILED", e)
            return
        }

        val hardDelete = mutableListOf<String>()
        val keep = mutableListOf<Pair<StorableAnalyticEvent, Priority>>()

        for (event in allEvents) {
            // Events whose name has no mapping are left untouched.
            val mapped = eventsPriorityProvider.priorityForName(event.name) ?: continue
            when {
                mapped == Priority.IGNORE -> hardDelete.add(event.id)
                // Only a strictly lower mapped value triggers an update; a stored value of 3
                // mapped to 1 is rewritten, while an equal or higher value is kept as is.
                mapped.value < event.priority.value -> keep.add(event to mapped)
            }
        }

        // Returns early so that no dispatcher switch or database write happens when nothing
        // changes.
        if (hardDelete.isEmpty() && keep.isEmpty()) {
            logger.d("clear: nothing to delete, all events are crucial")
            return
        }

        withContext(ioDispatcher) {
            if (hardDelete.isNotEmpty()) {
                logger.d("clear: hard-deleting ${hardDelete.size} low-priority events: ${hardDelete.joinToString()}")
                database.deleteByIds(hardDelete)
            }
            if (keep.isNotEmpty()) {
                // Lazy, so identifiers are built at most once and only when a LOWEST event is
                // upgraded; null values are dropped, and a failure yields an empty map while
                // priorities still change.
                val extraPayload: Map<String, String> by lazy {
                    try {
                        payloadEnricher.getIdentifiers()
                            .let { payloadFieldFilterer.filter(it) }
                            .filterValues { it != null }
                            .mapValues { it.value!! }
                    } catch (e: Exception) {
                        logger.d("clear: payload enrichment FAILED, using original payload", e)
                        emptyMap()
                    }
                }

                logger.d("clear: overwriting priority for ${keep.size} events: ${keep.joinToString { "${it.first.name}:${it.second}" }}")
                // Updates are issued in chunks of 200, so 450 events make three update calls of
                // 200, 200 and 50.
                keep.chunked(200).forEach { chunk ->
                    database.update(*chunk.map { (event, newPriority) ->
                        // LOWEST events were stored without identifiers, so they are added on upgrade
                        val newPayload = when {
                            event.priority != Priority.LOWEST -> event.payload
                            else -> try {
                                val gson = ComponentProvider.gson
                                // A null parse result becomes an empty map, and identifiers
                                // overwrite existing keys with the same name.
                                val existing = gson.fromJson<MutableMap<String, Any>>(event.payload, MAP_TYPE) ?: mutableMapOf()
                                existing.putAll(extraPayload)
                                gson.toJson(existing)
                            } catch (e: Exception) {
                                logger.d("clear: failed to enrich payload for ${event.name}", e)
                                // If parsing fails, the original payload is kept, but the new
                                // priority is still written.
                                event.payload
                            }
                        }
                        StorableAnalyticEvent(
                            id = event.id,
                            name = event.name,
                            timestamp = event.timestamp,
                            sessionId = event.sessionId,
                            cookieId = event.cookieId,
                            payload = newPayload,
                            priority = newPriority,
                        )
                    }.toTypedArray())
                }
                logger.d("clear: priority overwrite complete")
            }
        }
    }

    /**
     * Increments the initialize counter and records initialize_attempt with HIGHEST as its default
     * priority.
     */
    override fun release() {
        val initializeAttempt = usageStatCache.increaseInitializeCounter()
        val event = AnalyticEventMeta(
            name = "initialize_attempt",
            payload = mapOf("count" to initializeAttempt.toString()),
            priority = Priority.HIGHEST,
        )
        showWithOptions(
            event
        )
    }

    companion object {
        /**
         * The TypeToken captures the generic map type so Gson can deserialize payloads into
         * MutableMap<String, Any>.
         */
        val MAP_TYPE: Type = object : TypeToken<MutableMap<String, Any>>() {}.type
    }
}
