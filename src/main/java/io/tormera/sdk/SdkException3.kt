package io.tormera.sdk

/** SDK exception tagged with an [ErrorType]. */
class SdkException3(val type: ErrorType, message: String?) : Exception(message) {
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
