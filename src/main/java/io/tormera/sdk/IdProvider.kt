/*
 * Builds the identifier providers in one place. initialize must run before any lateinit field is
 * read, or the read throws UninitializedPropertyAccessException. It starts a background Adjust
 * fetch on the integration's dispatcher only when no Adjust id is stored and the probed class is
 * present. It then creates the AppsFlyer manager, whose constructor may itself start a fetch.
 */
package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class IdProvider {
    lateinit var cookieIdProvider: CookieIdProvider
    lateinit var sessionState: SessionInfo
    /**
     * Declared as TextProvider but assigned an AdvertisingIdProvider.
     */
    lateinit var advertisingIdProvider: TextProvider
    lateinit var contextHolder: ContextHolder
    lateinit var appSetIdProvider: AppSetIdProvider
    lateinit var attributionTracker: AdjustIntegration
    lateinit var appsFlyerIdManager: AppsFlyerIdManager

    fun initialize(context: Context, storage: Storage) {
        cookieIdProvider = CookieIdProvider(storage)
        sessionState = SessionInfo()
        advertisingIdProvider = AdvertisingIdProvider(context)
        contextHolder = ContextHolder(context)
        appSetIdProvider = AppSetIdProvider(context)
        // Initialize Adjust integration
        attributionTracker = AdjustIntegration(context, storage, TaggedLogger(ClassNameResolver.resolve(AdjustIntegration::class.java)), Dispatchers.IO)
        
        // A known Adjust id skips the background job entirely.
        if (attributionTracker.adjustId == null) {
            if (attributionTracker.isEncodedClassPresent()) {
                CoroutineScope(attributionTracker.ioDispatcher).launch {
                    AttributionTrackerJob(attributionTracker).run()
                }
            }
        }

        appsFlyerIdManager = AppsFlyerIdManager(context, storage, TaggedLogger(ClassNameResolver.resolve(AppsFlyerIdManager::class.java)), Dispatchers.Main)
    }
}
