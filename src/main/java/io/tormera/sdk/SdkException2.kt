package io.tormera.sdk

sealed class SdkException2(override val message: String) : Exception(message) {
    class MessageError internal constructor(description: String) : SdkException2(description)
    class CodeError internal constructor(code: Int) : SdkException2(code.toString())
    /**
     * The message is the code's description, with ": reason" appended only when reason is
     * non-null.
     */
    class ReasonError internal constructor(code: ErrorCode, reason: String?) : SdkException2(code.description() + (reason?.let { ": $it" }?: ""))
}
