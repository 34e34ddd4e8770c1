package io.tormera.sdk

sealed class SdkException2(override val message: String) : Exception(message) {
    class MessageError internal constructor(message: String) : SdkException2(message)
    class CodeError internal constructor(code: Int) : SdkException2(code.toString())
    /**
     * The message is the reason's description, with ": message" appended only when message is
     * non-null.
     */
    class ReasonError internal constructor(reason: ErrorCode, message: String?) : SdkException2(reason.description() + (message?.let { ": $it" }?: ""))
}
