/*
 * Decides when to ask the manifest sync manager for a new manifest, from three sources: app and
 * network state events, user-context changes, and a periodic timer. Every path ends in
 * launchFetch, which runs fetch on a fresh coroutine, and fetch lets only one sync run at a time
 * through the busy flag. User-context refetches are gated by canFetch, which checks paused, a cap
 * of three consecutive failures, an unchanged-context test and a cooldown whose timer job calls
 * fetchOnContextChange again when it ends. start clears paused and starts the periodic loop, while
 * stop and release cancel the timers and set paused.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ManifestSyncScheduler(
    val interactor: ManifestSyncManager,
    val monitor: BreathMonitor,
    val logger: Logger,
    val configProvider: AdConfigProvider,
    val networkMonitor: NetworkMonitor,
    userContextMonitor: UserContextMonitor,
    val sentUserContext: UserContextSerializer,
    val dispatcher: CoroutineDispatcher,
    val monotonicTimeMillis: () -> Long,
) : DataSynchronizer {

    var periodicJob: Job? = null
    var cooldownJob: Job? = null

    /**
     * Set by compareAndSet in fetch, so a fetch that arrives while another is running returns at
     * once instead of waiting.
     */
    val busy = AtomicBoolean(false)
    /** Whether initialize has started the first manifest sync (AdController). */
    val isStarted = AtomicBoolean(false)
    /**
     * Guards paused, failureCount, lastFetchMillis and cooldownJob; jobLock guards only
     * periodicJob.
     */
    val timerLock = Any()
    val jobLock = Any()

    /**
     * Monotonic time of the last user-context fetch that canFetch allowed with advanceCooldown
     * set; null means no cooldown has begun.
     */
    var lastFetchMillis: Long? = null
    /**
     * Consecutive failed user-context refetches; canFetch refuses at three, and a success or a new
     * user context resets it.
     */
    var failureCount = 0
    var paused = false

    /**
     * Background events are ignored, and an app event with a reason other than OTHER goes through
     * the user-context checks instead of a direct fetch. Otherwise a connected network triggers a
     * fetch tagged with the event's source.
     */
    val appStateSubscription = monitor.register { state ->
        logger.d { "breath - $state" }

        if (state.app.type == AppStateMonitor.State.Visibility.BACKGROUND) {
            return@register
        }
        if (state.trigger == TrafficSource.APP &&
            state.app.reason != AppStateMonitor.State.Reason.OTHER
        ) {
            logger.d { "skip breath fetch due to app restart" }
            fetchOnContextChange()
            return@register
        }
        if (!state.network.isConnected) {
            logger.d { "no network connection" }
            return@register
        }

        val reason = when (state.trigger) {
            TrafficSource.NETWORK -> UpdateReason.NETWORK_STATE_CHANGE
            TrafficSource.APP -> UpdateReason.APP_STATE_CHANGE
        }
        launchFetch(reason, state.network.networkType)
    }

    /**
     * Clears the failure cap first, so the refetch for a new context is not blocked by earlier
     * failures.
     */
    val userContextSubscription = userContextMonitor.register {
        synchronized(timerLock) { failureCount = 0 }
        fetchOnContextChange()
    }

    suspend fun fetch(reason: UpdateReason, networkType: NetworkType?) {
        logger.d { "asyncFetch - networkType = $networkType" }
        // A null network type means there is no usable connection, so nothing is fetched.
        if (networkType == null || !busy.compareAndSet(false, true)) {
            logger.d { "asyncFetch - busy or networkType = $networkType" }
            return
        }

        val isUserContextUpdate = reason == UpdateReason.USER_CONTEXT_UPDATE
        try {
            // Only user-context updates pass through canFetch here. This call, unlike the one in
            // fetchOnContextChange, stamps lastFetchMillis, so the cooldown starts only once a
            // fetch actually proceeds.
            if (!isUserContextUpdate || canFetch(advanceCooldown = true)) {
                interactor.syncManifest(reason)
            } else {
                // Returning here still runs the finally block, which clears busy and calls
                // fetchOnContextChange.
                return
            }
            if (isUserContextUpdate) {
                synchronized(timerLock) { failureCount = 0 }
            }
        } catch (e: Exception) {
            if (isUserContextUpdate) {
                synchronized(timerLock) { failureCount++ }
            }
            // Rethrown to launchFetch, which only logs it; failures for other reasons do not count
            // toward the cap.
            throw e
        } finally {
            logger.d { "asyncFetch - finish" }
            busy.set(false)
            // Re-checks the user context after every fetch, whatever its reason; canFetch decides
            // whether this leads to another fetch.
            fetchOnContextChange()
        }
    }

    fun launchFetch(reason: UpdateReason, networkType: NetworkType?) {
        logger.d { "launched coroutine fetch" }
        // Exceptions from fetch are logged here and not rethrown.
        CoroutineScope(dispatcher).launch {
            try {
                fetch(reason, networkType)
            } catch (e: Exception) {
                logger.d { "launched coroutine failed with exception ${e.message}" }
            }
        }
    }

    /**
     * The checks run in order and the first match refuses. advanceCooldown false lets
     * fetchOnContextChange probe without starting a cooldown.
     */
    fun canFetch(advanceCooldown: Boolean): Boolean = synchronized(timerLock) {
        when {
            paused -> {
                logger.d {
                    "canFetch=false reason=ad_lifecycle -- no fetch while ad is showing or just closed"
                }
                false
            }
            failureCount >= 3 -> {
                logger.d {
                    "canFetch=false reason=failure_cap -- $failureCount consecutive user-context refetch failures"
                }
                false
            }
            // Compares freshly built JSON with the cached copy; equal means there is nothing new
            // to send.
            sentUserContext.buildJson() == sentUserContext.cachedJson -> {
                logger.d {
                    "canFetch=false reason=context_unchanged -- user context matches last dispatch"
                }
                false
            }
            isCooldownActive() -> {
                // isCooldownActive logs its own reason (first entry vs already running).
                false
            }
            else -> {
                if (advanceCooldown) {
                    lastFetchMillis = monotonicTimeMillis()
                }
                true
            }
        }
    }

    override fun release() {
        logger.d { "release();" }
        appStateSubscription.block()
        userContextSubscription.block()
        cancelPeriodicFetch()
        cancelCooldown()
    }

    override fun start() {
        logger.d { "start();" }
        synchronized(timerLock) { paused = false }
        monitor.start()
        synchronized(jobLock) {
            // An active loop is kept, so repeated start calls do not stack periodic loops.
            if (periodicJob?.isActive != true) {
                logger.d { "restart periodic fetch after click" }
                periodicJob = startPeriodicFetch()
            }
        }
        fetchOnContextChange()
    }

    override fun stop() {
        logger.d { "stop();" }
        monitor.stop()
        cancelPeriodicFetch()
        cancelCooldown()
    }

    fun isCooldownActive(): Boolean {
        val last = lastFetchMillis ?: return false
        // A missing or non-positive setting falls back to 60 seconds. Example: last 10_000, a 60 s
        // cooldown and now 40_000 give remaining 30_000 ms.
        val cooldownSeconds = configProvider.metaConfig
            ?.userContextRefetchThrottleDelaySeconds
            ?.takeIf { it > 0 }
            ?: 60
        val remaining = (last + cooldownSeconds * 1_000L) - monotonicTimeMillis()
        if (remaining <= 0) return false
        // Only one timer job runs at a time; when it fires it clears itself and retries the
        // user-context path.
        if (cooldownJob?.isActive != true) {
            logger.d { "canFetch=false reason=cooldown -- ${remaining}ms remaining" }
            cooldownJob = CoroutineScope(dispatcher).launch {
                delay(remaining)
                synchronized(timerLock) { cooldownJob = null }
                fetchOnContextChange()
            }
        } else {
            logger.d { "canFetch=false reason=cooldown -- already running" }
        }
        return true
    }

    fun startPeriodicFetch(): Job {
        return CoroutineScope(dispatcher).launch {
            while (isActive) {
                // Read on every pass, so a new interval takes effect after the current delay;
                // zero, negative or missing means 120 seconds.
                val interval = configProvider.metaConfig
                    ?.manifestFetchFixedIntervalSeconds
                    ?.takeIf { it > 0 }
                    ?: 120
                delay(interval * 1000L)
                if (configProvider.metaConfig == null) {
                    logger.d { "skip periodic fetch because meta is not ready" }
                } else if (monitor.currentState.app.type ==
                    AppStateMonitor.State.Visibility.BACKGROUND
                ) {
                    logger.d { "skip periodic fetch because app is in background" }
                } else {
                    val networkType = networkMonitor.currentState().networkType
                    if (networkType == null) {
                        logger.d { "skip periodic fetch because networkType is null" }
                    } else {
                        launchFetch(UpdateReason.INTERVAL, networkType)
                    }
                }
            }
        }
    }

    fun fetchOnContextChange() {
        logger.d { "fetchOnContextChange();" }

        if (configProvider.metaConfig == null) {
            logger.d { "skip context fetch because meta is not ready" }
            return
        }
        if (
            configProvider.metaConfig?.userContextRefetchEnabled ?: true == false
        ) {
            logger.d { "skip context fetch because disabled" }
            return
        }
        if (monitor.currentState.app.type == AppStateMonitor.State.Visibility.BACKGROUND) {
            logger.d { "skip context fetch because app is in background" }
            return
        }
        // Probes without advancing the cooldown; fetch stamps it after it takes the busy flag.
        if (!canFetch(advanceCooldown = false)) return

        // May be null, in which case fetch returns without syncing.
        val networkType = networkMonitor.currentState().networkType
        launchFetch(UpdateReason.USER_CONTEXT_UPDATE, networkType)
    }

    fun cancelPeriodicFetch() {
        synchronized(jobLock) {
            periodicJob?.let {
                logger.d { "cancelPeriodicFetch" }
                it.cancel()
            }
            periodicJob = null
        }
    }

    fun cancelCooldown() {
        synchronized(timerLock) {
            // paused is cleared only by start, so canFetch refuses after release or stop until the
            // next start.
            paused = true
            cooldownJob?.cancel()
            cooldownJob = null
        }
    }
}
