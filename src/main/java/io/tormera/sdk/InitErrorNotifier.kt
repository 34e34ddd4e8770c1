/*
 * Turns an initialization failure into an InitError and passes it to the listener. SdkException
 * and DataSyncException map their own error types through explicit tables. Any other Throwable is
 * converted with toInitError.
 */
package io.tormera.sdk

import kotlin.NoWhenBranchMatchedException

class InitErrorNotifier(
    private val error: Throwable,
    private val listener: InitializationListener
) {
    /**
     * Each branch reports to the listener. An DataSyncException whose type is not listed below throws
     * instead of reporting.
     */
    fun notifyInitError() = when (error) {
        is SdkException -> {
            listener.onInitializationError(
                InitError(
                    when (error.type) {
                        // Only these two types are matched; every other SdkException type becomes
                        // INVALID_RESPONSE.
                        SdkException.ErrorType.INTERNAL_NETWORK_ERROR -> InitError.Type.INTERNAL_ERROR
                        SdkException.ErrorType.API_KEY_MISMATCH -> InitError.Type.INVALID_API_KEY_FOR_BUNDLE_ID
                        else -> InitError.Type.INVALID_RESPONSE
                    }
                )
            )
        }

        is DataSyncException -> {
            listener.onInitializationError(
                InitError(
                    when (error.type) {
                        DataSyncException.ErrorType.ASSETS_FAILED_TO_LOAD -> InitError.Type.NO_ADS_AVAILABLE
                        DataSyncException.ErrorType.INTERNAL_ERROR -> InitError.Type.INTERNAL_ERROR
                        else -> throw NoWhenBranchMatchedException()
                    }
                )
            )
        }

        else -> {
            // Covers every throwable that is neither of the two exception types above.
            listener.onInitializationError(
                error.toInitError()
            )
        }
    }
}
