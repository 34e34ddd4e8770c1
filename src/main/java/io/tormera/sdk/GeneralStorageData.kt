/*
 * Holds tracking flags and sync values that Gson maps to and from the snake_case JSON keys named
 * on each property.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson uses, and
 * keys missing from the JSON stay false or null.
 */
internal data class GeneralStorageData(
        @SerializedName("is_install_info_tracked")
        var isInstallInfoTracked: Boolean = false,
        @SerializedName("is_install_referrer_tracked")
        var isInstallReferrerTracked: Boolean = false,
        @SerializedName("timestamp_since_last_successful_manifest_data_sync")
        var timestampSinceLastSuccessfulManifestDataSync: Long? = null,
        @SerializedName("server_time_sync")
        var serverTimeSync: TimeSyncState? = null
)
