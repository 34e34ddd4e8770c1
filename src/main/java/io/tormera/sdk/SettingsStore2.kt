package io.tormera.sdk

class SettingsStore2(val storage: SettingsStore) {

    val lock = Any()

    /**
     * Read once at construction; a missing stored value falls back to a new UsageStat.
     */
    val usageStat: UsageStat = storage.privateStore ?: UsageStat()
}
