package io.tormera.sdk

import android.content.Context
import android.os.SystemClock
import org.json.JSONObject

/**
 * Event tracking API for custom and game progression analytics events.
 */
public class TormeraAnalytics {
    companion object {
        /**
         * Sends a custom event with additional data.
         *
         * Events sent before a context is attached are queued until it is.
         *
         * @param eventName the name of the event
         * @param payload map with event parameters
         */
        @JvmStatic
        @JvmOverloads
        public fun sendEvent(eventName: String, payload: HashMap<String, String> = HashMap()) {
            // Timestamps are taken at call time, so a queued event keeps the time it was sent, not
            // the time the context was attached.
            val h = EventTimestamps(System.currentTimeMillis(), SystemClock.elapsedRealtime())
            val t = AnalyticEventMeta(
                name = eventName,
                payload = payload.toMap(),
                priority = AnalyticEventMeta.MediationPriorities.priorities[eventName] ?: Priority.LOWEST,
            )

            // A queued event is not dropped; it is saved when attachContext runs.
            if (!saveWhenInitialized { saveExternalEvent(it, t, h) }) {
                logger.d("Sdk is not initiated yet")
            }
        }

        /**
         * Sends a game event whose payload is given as a JSON object string.
         * @param name name of the event
         * @param payloadJson payload of the event as a JSON string
         */
        @JvmStatic
        public fun sendGameEvent(name: String, payloadJson: String) {
            val payloadMap = hashMapOf<String, String>()
            // If the JSON cannot be parsed, the event is still tracked with an empty payload.
            // Nested values become their JSON text, e.g. {"a":{"b":1}} gives a -> {"b":1}.
            try {
                val obj = JSONObject(payloadJson)
                obj.keys().forEach { key -> payloadMap[key] = obj.get(key).toString() }
            } catch (_: Exception) { /* malformed payload is ignored */
            }
            // This overwrites any during_ad key from the payload for web shop events.
            if (name in webShopEventNames) payloadMap["during_ad"] = "false"
            trackGameEvent(GameProgressionEvent.Raw(name, payloadMap))
        }

        // ----------------------------------------------------------------
        // Internal
        // ----------------------------------------------------------------

        private val logger: Logger = TaggedLogger(ClassNameResolver.resolve(TormeraAnalytics::class.java))

        private val webShopEventNames =
            setOf("web_shop_open", "web_shop_close", "web_shop_click", "web_shop_purchase")

        private val contextLock = Any()

        // Both fields are protected by contextLock
        private var appContext: Context? = null
        /**
         * Each queued save runs once, in the order it was added.
         */
        private val pendingSaves = mutableListOf<(Context) -> Unit>()

        /**
         * If a context is attached, runs [save] with it immediately.
         * Otherwise queues [save]; it runs when [attachContext] is called.
         * Returns true if [save] ran immediately, false if it was queued.
         */
        internal fun saveWhenInitialized(save: (Context) -> Unit): Boolean {
            // save runs under the lock, so it cannot interleave with attachContext draining the
            // queue or detachContext clearing the context.
            synchronized(contextLock) {
                val ctx = appContext
                if (ctx != null) {
                    save(ctx)
                    return true
                }
                pendingSaves += save
            }
            return false
        }

        private fun saveExternalEvent(context: Context, t: AnalyticEventMeta, h: EventTimestamps) {
            val configProvider = ComponentProvider.configProvider(context)

            // Without a meta config, every known event name passes and external analytics counts
            // as enabled.
            val filterList = configProvider.metaConfig?.externalAnalyticsEvents ?: ArrayList(AdConfigProvider.allEventNames)
            val externalAnalyticsEnabled = configProvider.metaConfig?.externalAnalyticsEnabled ?: true
            logger.d("Analytics events listed for sending to the server: $filterList")
            if (externalAnalyticsEnabled && filterList.contains(t.name)) {
                logger.d("sendEvent - ${t.name}, payload = ${t.payload}")
                ComponentProvider.eventComponent(context).getHandler().showAd(t, null, null, null, null, null, timestamps = h)
            } else {
                logger.d("Filtered event did shouldn't be tracked is ignored, name = ${t.name}, payload = ${t.payload}")
            }
        }

        private fun saveGameEvent(context: Context, t: AnalyticEventMeta, h: EventTimestamps) {
            val metaConfig = ComponentProvider.configProvider(context).metaConfig

            val filterList = metaConfig?.externalAnalyticsEvents ?: ArrayList(AdConfigProvider.allEventNames)
            // Game events skip the externalAnalyticsEnabled check and are filtered only by the
            // list.
            if (t.name !in filterList) {
                logger.d("Filtered game event is ignored")
            } else {
                logger.d("track - ${t.name}, payload = ${t.payload}")
                ComponentProvider.eventComponent(context).getHandler().showAd(t, null, null, null, null, null, timestamps = h)
            }
        }

        internal fun trackGameEvent(event: GameProgressionEvent) {
            val h = EventTimestamps(System.currentTimeMillis(), SystemClock.elapsedRealtime())
            val t = AnalyticEventMeta(
                name = event.eventName,
                payload = event.payload.toMap(),
                priority = Priority.MEDIUM,
            )

            if (!saveWhenInitialized { saveGameEvent(it, t, h) }) {
                logger.d("SDK is not initiated yet, event ${event.eventName} is pending!")
            }
        }

        /**
         * Attaches the application context and runs all pending saves with it.
         */
        internal fun attachContext(appContext: Context) {
            synchronized(contextLock) {
                this.appContext = appContext
                // Queued saves run under the lock, so an event sent concurrently waits until the
                // queue is drained and cannot overtake them.
                pendingSaves.forEach { it(appContext) }
                pendingSaves.clear()
            }
        }

        /**
         * Releases the reference to the application context.
         */
        internal fun detachContext() {
            synchronized(contextLock) {
                // After detaching, new events are queued again until the next attachContext.
                appContext = null
            }
        }
    }
}
