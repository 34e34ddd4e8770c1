/*
 * Keeps persistent usage counters. The stat is loaded from storage once at construction, or
 * created fresh if none is stored. Each increase runs under lock, changes the stat in memory,
 * writes the whole object back to storage and returns the new count.
 */
package io.tormera.sdk

internal class UsageStatCounter(val storage: Storage) {

    val lock = Any()

    val usageStat: UsageStat = storage.usageStat ?: UsageStat()

    /**
     * Each counter is raised and stored under the lock, and its new value returned.
     */
    fun increaseInitializeCounter(): Int = update { it.initializeAttempt += 1; it.initializeAttempt }

    fun increaseShowCounterFor(adType: AdType): Int = update {
        when (adType) {
            AdType.REWARDED -> { it.showRewardedAttempt += 1; it.showRewardedAttempt }
            AdType.INTERSTITIAL -> { it.showInterstitialAttempt += 1; it.showInterstitialAttempt }
            AdType.BANNER -> { it.showBannerAttempt += 1; it.showBannerAttempt }
        }
    }

    /**
     * adType is not read, so every call raises hideBannerAttempt.
     */
    fun increaseHideCounterFor(adType: AdType): Int = update {
        it.hideBannerAttempt += 1
        it.hideBannerAttempt
    }

    /**
     * The lock covers both the change and the storage write, so concurrent increments neither lose
     * counts nor store an older snapshot over a newer one.
     */
    private fun update(change: (UsageStat) -> Int): Int = synchronized(lock) {
        change(usageStat).also { storage.usageStat = usageStat }
    }
}
