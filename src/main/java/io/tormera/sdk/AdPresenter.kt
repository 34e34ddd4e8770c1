package io.tormera.sdk

/**
 * Segment control for the game (CapabilitiesCache): an ad flow starts, and its capabilities.
 */
internal interface AdPresenter {
    suspend fun present(ctx: AdFlowParams)

    suspend fun request(ctx: AdFlowParams): Capabilities?
}
