package io.tormera.sdk

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * When an event happened, on the wall clock and on the boot-relative clock.
 */
data class EventTimestamps(val currentTimeMillis: Long, val elapsedRealtime: Long)

/**
 * A part of the SDK that keeps resources until it is closed.
 */
interface SdkComponent {
    fun close() {}
}

/**
 * Where an ad was rendered from: the SDK's own screen or an HTML overlay.
 */
enum class Overlay(val value: String) {
    NATIVE("native"),
    HTML("html"),
}

/**
 * An analytics event as the mediation revenue cache sees it.
 */
internal class MediationEvent(val type: String, val params: Map<String, Any?>)

/**
 * Keeps the latest mediation revenue per ad type and identifier (MediationRevenueCacheImpl), sent
 * with the manifest request.
 */
internal interface MediationRevenueCache {
    fun get(): List<MediationRevenue>

    suspend fun onMediationEvent(event: MediationEvent)
}

/**
 * Counts this session's events that the manifest's meta names as session-depth events.
 */
internal class SessionDepthCache(private val configProvider: AdConfigProvider) {
    private val depth = AtomicInteger()

    fun send(event: SessionDepthAnalyticEvent) {
        if (configProvider.metaConfig?.sessionDepthEvents?.contains(event.name) == true) {
            depth.incrementAndGet()
        }
    }

    fun getSessionDepth(): Int = depth.get()
}

/**
 * The priority the manifest's meta gives an event by its name, if any.
 */
internal class EventsPriorityProvider(private val configProvider: AdConfigProvider) {
    fun priorityFor(event: AnalyticEventMeta): Priority? = priorityForName(event.name)

    fun priorityForName(name: String): Priority? {
        val priorities = configProvider.metaConfig?.eventsPriority ?: return null
        return when (name) {
            in priorities.ignore.orEmpty() -> Priority.IGNORE
            in priorities.high.orEmpty() -> Priority.HIGHEST
            in priorities.medium.orEmpty() -> Priority.MEDIUM
            in priorities.low.orEmpty() -> Priority.LOWEST
            else -> null
        }
    }
}

/**
 * Accepts a bundle id of two or more dot-separated names.
 */
internal object BundleIdValidator {
    val PATTERN = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
}

/**
 * The app's version name, loaded by VersionNameLoader.
 */
internal object AppInfo {
    @Volatile
    var version: String? = null
}

/**
 * Single-thread dispatchers for work that runs in its own named thread.
 */
internal object TaskExecutors {
    fun createScope(name: String): kotlinx.coroutines.CoroutineDispatcher =
        java.util.concurrent.Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }
            .asCoroutineDispatcher()
}

/**
 * Tells its observers that the user's attributes changed.
 */
internal typealias UserContextMonitor = ObserverRegistry<Unit>
