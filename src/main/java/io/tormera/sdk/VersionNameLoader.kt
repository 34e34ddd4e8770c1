/*
 * Reads the host app's version name into AppInfo.version, leaving it null if the lookup throws.
 */
package io.tormera.sdk

import android.content.Context

internal class VersionNameLoader(
    private val context: Context
) {
    suspend fun load() {
        AppInfo.version = try {
            context.packageManager.getPackageInfo(context.packageName, 0)?.versionName
        } catch (e: Exception) {
            null
        }
    }
}
