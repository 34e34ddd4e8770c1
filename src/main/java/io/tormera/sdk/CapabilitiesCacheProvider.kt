package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.Dispatchers

private var capabilitiesCache: CapabilitiesCache? = null

/**
 * The one capabilities cache, over the network monitor and the stored ads. No in-game purchase is
 * counted as pending until the purchases hand in their active-purchases cache.
 */
internal fun ComponentProvider.Companion.capabilitiesCache(context: Context): CapabilitiesCache = synchronized(lock) {
    capabilitiesCache ?: CapabilitiesCache(
        networkMonitor(context),
        { eventComponent(context).session() },
        { false },
        Dispatchers.IO,
    ).also { capabilitiesCache = it }
}
