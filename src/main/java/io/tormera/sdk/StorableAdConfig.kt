/*
 * Immutable ad settings: cpi, optional skip and prompt, and mute state.
 */
package io.tormera.sdk

internal data class StorableAdConfig(
    @JvmField val cpi: Double,
    @JvmField val skip: AdSkip?,
    @JvmField val prompt: AdPrompt?,
    @JvmField val audioMuted: Boolean,
)
