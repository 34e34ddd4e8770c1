package io.tormera.sdk

import android.content.Context
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import androidx.annotation.StringRes

/**
 * The class that encapsulates initialization errors.
 *
 * @property type The type of error during initialization.
 * @param message Optional error message.
 */
class InitError(
    val type: Type,
    message: String? = null
) : Exception(message) {

    /**
     * Error types during initialization.
     *
     * @param descriptionId Resource ID of the description string.
     */
    enum class Type(
        @StringRes private val descriptionId: Int
    ) {

        /** Incorrect API key format. */
        INVALID_API_KEY(R.string.init_error_invalid_api_key_format),

        /** Invalid API key for bundle ID. */
        INVALID_API_KEY_FOR_BUNDLE_ID(R.string.init_error_invalid_api_key_for_bundle_id),

        /** Failed to receive ads. */
        NO_ADS_AVAILABLE(R.string.init_error_invalid_ads),

        /** Incorrect response. */
        INVALID_RESPONSE(R.string.init_error_invalid_response),

        /** Internal SDK initialization error. */
        INTERNAL_ERROR(R.string.init_error_internal_error);

        /**
         * Derived once per constant from the constant's name and visible only within the library
         * group.
         */
        @get:RestrictTo(LIBRARY_GROUP)
        internal val nameBeautified: String = name.toLowerCaseRoot()

        /**
         * Resolved on each call through the given context's resources, so the text follows that
         * context's configuration. A missing id makes getString throw Resources.NotFoundException.
         */
        fun description(context: Context): String =
            context.resources.getString(descriptionId)
    }
}
