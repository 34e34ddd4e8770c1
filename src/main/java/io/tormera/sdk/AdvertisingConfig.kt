/*
 * Holds the ad display settings, with optional skip and prompt parts. Each type exposes one shared
 * factory instance through its companion object.
 */
package io.tormera.sdk

data class AdvertisingConfig(
    val cpi: Double,
    val skip: Skip?,
    val prompt: Prompt?,
    val audioMuted: Boolean,
) {
    companion object {
        val factory = AdvertisingConfigFactory()
    }

    data class Skip(
        val countdown: Int,
        val delay: Int,
    ) {
        companion object {
            val factory = SkipFactory()
        }
    }

    data class Prompt(
        val playback: Boolean,
        val dismiss: Boolean,
    ) {
        companion object {
            val factory = PromptFactory()
        }
    }
}
