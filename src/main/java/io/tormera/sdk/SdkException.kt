/*
 * An exception that carries an error category; each category has a display message made from its
 * enum name.
 */
package io.tormera.sdk

class SdkException(
    val type: ErrorType,
    message: String?
) : Exception(message) {

    enum class ErrorType {
        INTERNAL_NETWORK_ERROR,
        UNACCEPTABLE_STATUS_CODE,
        API_KEY_MISMATCH,
        RESPONSE_SERIALIZATION,
        MALFORMED_URL;

        val message: String = toDisplayName(name)
    }
}
