package io.tormera.sdk

import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

/**
 * Maps an ad activity communication id (passed as the `AD_ACTIVITY_ID_INTENT_KEY`
 * intent extra) to its [AdActivityCommunication].
 */
internal class AdCommunicationRegistry {
    companion object CommunicationLocator {
        private val logger = TaggedLogger(ClassNameResolver.resolve(AdCommunicationRegistry::class.java))

        /**
         * ConcurrentHashMap lets findByIntent look up ids while entries are put or removed on
         * other threads, with no outside locking.
         */
        val communications = ConcurrentHashMap<String, AdActivityCommunication>()

        /**
         * Resolve the [AdActivityCommunication] for an incoming ad-session intent.
         * Throws [IllegalStateException] if the extra is missing or the registry has no
         * registered entry with that id.
         */
        fun findByIntent(intent: Intent): AdActivityCommunication {
            // A missing extra and an unknown id both throw, so callers never get a null
            // communication back.
            val id = intent.getStringExtra("AD_ACTIVITY_ID_INTENT_KEY")
                ?: throw IllegalStateException("Ad activity communication id null")
            return communications[id] ?: throw IllegalStateException("Communication for ad null")
        }
    }
}
