package io.tormera.sdk

/**
 * What started a manifest sync, sent with its events as the trigger.
 */
enum class UpdateReason {
    SYNCHRONOUS_INITIALIZATION,
    ASYNCHRONOUS_INITIALIZATION,
    NETWORK_STATE_CHANGE,
    APP_STATE_CHANGE,
    INTERVAL,
    USER_CONTEXT_UPDATE;

    val trigger: String = name.lowercase()
}
