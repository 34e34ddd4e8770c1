package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * All fields are lateinit, so reading any of them before initialize() throws.
 */
internal class ServiceLocator {
    lateinit var settingsStore: SettingsStore
    lateinit var sessionState: SessionInfo
    lateinit var errorReporter: TextProvider
    lateinit var packageInfoProvider: ContextHolder
    lateinit var connectivityProvider: AppSetIdProvider
    lateinit var attributionTracker: AdjustIntegration
    lateinit var appsFlyerIdManager: AppsFlyerIdManager

    fun initialize(context: Context, storage: SdkStorage) {
        settingsStore = SettingsStore(storage)
        sessionState = SessionInfo()
        errorReporter = AdvertisingIdProvider(context)
        packageInfoProvider = ContextHolder(context)
        connectivityProvider = AppSetIdProvider(context)
        // Initialize Adjust integration
        attributionTracker = AdjustIntegration(context, storage, TaggedLogger(ClassNameResolver.resolve(AdjustIntegration::class.java)), Dispatchers.IO)
        
        // The Adjust job runs only when no id is cached and the SDK is present. It uses the
        // tracker's own IO dispatcher.
        if (attributionTracker.adjustId == null) {
            if (attributionTracker.isEncodedClassPresent()) {
                CoroutineScope(attributionTracker.ioDispatcher).launch {
                    AttributionTrackerJob(attributionTracker).run()
                }
            }
        }

        // Its constructor may launch a fetch on Dispatchers.Main when no id is stored.
        appsFlyerIdManager = AppsFlyerIdManager(context, storage, TaggedLogger(ClassNameResolver.resolve(AppsFlyerIdManager::class.java)), Dispatchers.Main)
    }
}
