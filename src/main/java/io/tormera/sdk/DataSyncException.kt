package io.tormera.sdk

/** A failure of the manifest's data sync (its ads and assets), tagged with an [ErrorType]. */
class DataSyncException(val type: ErrorType, message: String?) : Exception(message) {
    enum class ErrorType {
        ASSETS_FAILED_TO_LOAD,
        INTERNAL_ERROR;

        /**
         * The code is the constant name in lower case, for example INTERNAL_ERROR becomes
         * internal_error.
         */
        val code: String = name.toLowerCaseRoot()
    }
}
