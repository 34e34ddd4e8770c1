package io.tormera.sdk

/**
 * The HTTP layer's failures.
 */
sealed class ApiException(override val message: String) : Exception(message) {
    class MessageError internal constructor(description: String) : ApiException(description)
    class CodeError internal constructor(code: Int) : ApiException(code.toString())
    /**
     * The message is the code's description, with ": reason" appended only when reason is
     * non-null.
     */
    class ReasonError internal constructor(code: ErrorCode, reason: String?) : ApiException(code.description() + (reason?.let { ": $it" }?: ""))
}
