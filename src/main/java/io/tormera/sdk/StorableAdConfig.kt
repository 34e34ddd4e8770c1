package io.tormera.sdk

/**
 * skip and prompt are nullable, so a stored config may omit either.
 */
internal data class StorableAdConfig(
    val cpi: Double,
    val skip: AdSkip?,
    val prompt: AdPrompt?,
    val audioMuted: Boolean,
)
