package io.tormera.sdk

/**
 * The settings the game gives the SDK, sent with the manifest request and the analytics events.
 */
class SdkSettings {
    /** Whether Tormera is enabled (null: unset), the client's variant and user id. */
    val user = LazyValue()
    val consent = Consent()
    val environment = Environment()
    val storage = StorageConsent()

    class Consent {
        @Volatile var doNotSell: Boolean = false
        @Volatile var hasUserConsent: Boolean = false
    }

    class Environment {
        @Volatile var environmentType: String? = null
        @Volatile var mediationEnabled: Boolean = false
    }

    class StorageConsent {
        @Volatile var enableVendorConsent: Boolean? = null
    }
}
