package io.tormera.sdk

import android.content.Context

/**
 * Built on the main thread when the SDK initializes: hands the application context to the
 * component registry.
 */
internal class ContextLoader(context: Context) {
    init {
        ComponentProvider.appContext = context.applicationContext
    }
}
