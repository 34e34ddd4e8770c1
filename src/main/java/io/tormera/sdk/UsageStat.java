/*
 * Counts how often the SDK was asked to initialize, to show rewarded, interstitial and banner ads,
 * and to hide a banner, in a form Gson can read and write as JSON. The mask constructor and the
 * no-argument constructor both end in the five-value constructor, so every path sets all five
 * counters. Equality, hashing and text output cover all five counters, so two stats with equal
 * counts are interchangeable as map keys.
 */
package io.tormera.sdk;

import com.google.gson.annotations.SerializedName;

public final class UsageStat {
    /**
     * Gson writes "initialize_attempt" but also accepts the key "a" when reading.
     */
    @SerializedName(value = "initialize_attempt",alternate = {"a"})
    private int initializeAttempt;
    
    /**
     * When reading, Gson accepts "show_attempt_rewarded", "c" or "show_attempt" for this counter,
     * but always writes the first name.
     */
    @SerializedName(value = "show_attempt_rewarded",alternate = {"c", "show_attempt"})
    private int showRewardedAttempt;
    
    @SerializedName("show_attempt_interstitial")
    private int showInterstitialAttempt;
    
    @SerializedName("show_attempt_banner")
    private int showBannerAttempt;
    
    @SerializedName("hide_attempt_banner")
    private int hideBannerAttempt;
    
    public UsageStat(int initializeAttempt, int showRewardedAttempt, int showInterstitialAttempt,
            int showBannerAttempt, int hideBannerAttempt) {
        super();
        this.initializeAttempt = initializeAttempt;
        this.showRewardedAttempt = showRewardedAttempt;
        this.showInterstitialAttempt = showInterstitialAttempt;
        this.showBannerAttempt = showBannerAttempt;
        this.hideBannerAttempt = hideBannerAttempt;
    }
    
    /**
     * Each set bit in mask replaces one argument with 0: bit 1 is initialize, 2 rewarded, 4
     * interstitial, 8 banner show, 16 banner hide. For example, mask 6 zeroes the rewarded and
     * interstitial counts and keeps the other three.
     */
    public UsageStat(int initializeAttempt, int showRewardedAttempt, int showInterstitialAttempt, int showBannerAttempt,
            int hideBannerAttempt, int mask) {
        this((mask & 1) != 0 ? 0 : initializeAttempt, (mask & 2) != 0 ? 0 : showRewardedAttempt,
                (mask & 4) != 0 ? 0 : showInterstitialAttempt, (mask & 8) != 0 ? 0 : showBannerAttempt,
                (mask & 16) != 0 ? 0 : hideBannerAttempt);
    }
    
    /**
     * Mask 31 sets all five bits, so every counter starts at 0. Gson can build instances through
     * this constructor, and any counter missing from the JSON then stays 0.
     */
    public UsageStat() {
        this(0, 0, 0, 0, 0, 31);
    }
    
    public final int getHideBannerAttempt() { return hideBannerAttempt; }
    public final void setHideBannerAttempt(int value) { hideBannerAttempt = value; }
    
    public final int getInitializeAttempt() { return initializeAttempt; }
    public final void setInitializeAttempt(int value) { initializeAttempt = value; }
    
    public final int getShowBannerAttempt() { return showBannerAttempt; }
    public final void setShowBannerAttempt(int value) { showBannerAttempt = value; }
    
    public final int getShowInterstitialAttempt() { return showInterstitialAttempt; }
    public final void setShowInterstitialAttempt(int value) { showInterstitialAttempt = value; }
    
    public final int getShowRewardedAttempt() { return showRewardedAttempt; }
    public final void setShowRewardedAttempt(int value) { showRewardedAttempt = value; }
    
    @Override
    public boolean equals(Object other) {
        // Compares all five counters in turn and stops at the first one that differs.
        if (this == other) {
            return true;
        }
        if (!(other instanceof UsageStat)) {
            return false;
        }
        UsageStat usageStat = (UsageStat) other;

        if (initializeAttempt != usageStat.initializeAttempt) {
            return false;
        }
        if (showRewardedAttempt != usageStat.showRewardedAttempt) {
            return false;
        }
        if (showInterstitialAttempt != usageStat.showInterstitialAttempt) {
            return false;
        }
        if (showBannerAttempt != usageStat.showBannerAttempt) {
            return false;
        }
        return hideBannerAttempt == usageStat.hideBannerAttempt;
    }
    
    @Override
    public int hashCode() {
        // Folds the counters in the same order equals checks them, multiplying the running value
        // by 31 before each addition; for counters 1, 0, 0, 0, 0 the result is 31^4 = 923521.
        int result = Integer.hashCode(initializeAttempt);
        result = result * 31 + Integer.hashCode(showRewardedAttempt);
        result = result * 31 + Integer.hashCode(showInterstitialAttempt);
        result = result * 31 + Integer.hashCode(showBannerAttempt);
        return result * 31 + Integer.hashCode(hideBannerAttempt);
    }
    
    @Override
    public String toString() {
        // With every counter at 0 this produces "UsageStat(initializeAttempt=0,
        // showRewardedAttempt=0, showInterstitialAttempt=0, showBannerAttempt=0,
        // hideBannerAttempt=0)".
        return StringBuilders.newStringBuilder("UsageStat(initializeAttempt=").append(initializeAttempt).append(", showRewardedAttempt=").append(showRewardedAttempt).append(", showInterstitialAttempt=").append(showInterstitialAttempt).append(", showBannerAttempt=").append(showBannerAttempt).append(", hideBannerAttempt=").append(hideBannerAttempt).append(')').toString();
    }
}
