/*
 * Merges the caller's attributes into the cached user context and stores that context, both under
 * provider.lock, then notifies the user context monitor.
 */
package io.tormera.sdk

import android.content.Context

internal suspend fun setUserAttributes(context: Context, userAttributes: Map<String, Any>) {
    val appContext = context.applicationContext

    val provider = ComponentProvider.userContextCache(appContext)
    synchronized(provider.lock) {
        // Each value is normalized by JsonConverter first, and putAll replaces values for keys
        // that are already present.
        provider.attributes.userAttributes.putAll(userAttributes.mapValues { JsonConverter.normalize(it.value) })
        provider.storage.session = provider.attributes
    }
    ComponentProvider.userContextMonitor().dispatch(Unit)
}
