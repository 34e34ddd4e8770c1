/*
 * Represents a failure to show an ad as an exception that carries a Type. Each Type is bound to a
 * string resource, which description resolves through a Context. nameBeautified derives a key from
 * the constant name with toLowerCaseRoot.
 */
package io.tormera.sdk

import android.content.Context

/**
 * The optional message goes to Exception and stays separate from the Type's resource-based
 * description.
 */
class ShowError(val type: Type, message: String? = null) : Exception(message) {
    enum class Type(private val descriptionId: Int) {
        NOT_INITIALIZED(R.string.show_error_not_initialized),
        NO_AD_AVAILABLE(R.string.show_error_no_ad_available),
        NO_AD_DATA_LOADED(R.string.show_error_no_ad_data_loaded),
        NO_AD_ASSETS_LOADED(R.string.show_error_no_ad_assets_loaded),
        NO_AD_CACHED(R.string.show_error_no_ad_cached),
        ONLINE_ADS_DISABLED(R.string.show_error_online_ads_disabled),
        OFFLINE_ADS_DISABLED(R.string.show_error_offline_ads_disabled),
        MEDIA_FILE_NOT_FOUND(R.string.show_error_media_file_not_found),
        MEDIA_PLAYER_ERROR(R.string.show_error_media_player_error),
        ERROR_WHILE_SHOWING(R.string.show_error_error_while_showing),
        FORCE_CLOSED_BY_SYSTEM(R.string.show_error_force_closed_by_system),
        FORCE_CLOSED_BY_APPLICATION(R.string.show_error_force_closed_by_application),
        ALREADY_SHOWING(R.string.show_error_already_showing),
        TORMERA_DISABLED(R.string.show_error_tormera_disabled),
        SKIPPED(R.string.show_error_skipped),
        INTERNAL_ERROR(R.string.show_error_internal_error);

        /**
         * Evaluated once per constant when the enum initializes, not on each access.
         */
        internal val nameBeautified = name.toLowerCaseRoot()

        /**
         * Looks up the resource on every call, so the text follows the given Context's current
         * configuration, such as its locale.
         */
        fun description(context: Context) =
            context.resources.getString(descriptionId)
    }
}
