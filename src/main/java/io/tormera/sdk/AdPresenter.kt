package io.tormera.sdk

/**
 * Both calls are suspend-style; request yields Capabilities, and present yields only completion.
 */
internal interface AdPresenter : Provider<Capabilities> {
    suspend fun present(adIds: AdFlowParams)

    suspend fun request(adIds: AdFlowParams): Capabilities?
}
