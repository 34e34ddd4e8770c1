package io.tormera.sdk

/**
 * The SDK's facade: the game starts the SDK and makes its calls through it.
 */
class TormeraAds {
    companion object {
        internal val settings = SdkSettings()

        internal val logger: Logger = TaggedLogger("TormeraAds")
    }
}
