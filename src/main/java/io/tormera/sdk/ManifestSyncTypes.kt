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

/**
 * Updates the ads' product details before they are stored (the product details repository).
 */
interface Transformer {
    suspend fun transform(ads: List<Ad>): List<Ad>
}

/**
 * Segment control for the game (CapabilitiesCache): an ad flow starts, and its capabilities.
 */
internal interface AdPresenter {
    suspend fun present(ctx: AdFlowParams)

    suspend fun request(ctx: AdFlowParams): Capabilities?
}
