/*
 * Each factory passes its arguments unchanged, in the same order, to the matching
 * AdvertisingConfig constructor.
 */
package io.tormera.sdk

/**
 * Build an ad's play configuration and its parts.
 */
class AdvertisingConfigFactory {
    fun create(cpi: Double, skip: AdvertisingConfig.Skip?, prompt: AdvertisingConfig.Prompt?, audioMuted: Boolean) =
        AdvertisingConfig(cpi, skip, prompt, audioMuted)
}

class SkipFactory {
    /**
     * Both parameters are Int, so swapping countdown and delay still compiles.
     */
    fun create(countdown: Int, delay: Int) = AdvertisingConfig.Skip(countdown, delay)
}

class PromptFactory {
    fun create(playback: Boolean, dismiss: Boolean) = AdvertisingConfig.Prompt(playback, dismiss)
}
