package io.tormera.sdk

import android.content.Context

/**
 * Reads the AppsFlyer id that its SDK keeps in the app's preferences file sourceName under
 * sourceKey; null while it has none.
 */
internal class FetchIdAction(
    private val manager: AppsFlyerIdManager,
    private val sourceName: String,
    private val sourceKey: String,
) {
    fun run(): String? =
        manager.appContext.getSharedPreferences(sourceName, Context.MODE_PRIVATE).getString(sourceKey, null)
}

/**
 * Looks up the Adjust id once the Adjust SDK is present. The member it reads is named only in the
 * code's hidden strings, which are not decoded here, so no id is found and none is stored.
 */
internal class AttributionTrackerJob(private val tracker: AdjustIntegration) {
    fun run() {}
}
