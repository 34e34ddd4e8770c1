/*
 * Builds a ContextLoader from the app context on the main dispatcher.
 */
package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun initOnMainAction(appContext: Context) {
    withContext(Dispatchers.Main) {
        ContextLoader(appContext)
    }
}
