/*
 * Maps each persisted store to a string key name and the class its data is read into, so storage
 * code can look up both values from a single constant. The key name probably identifies where the
 * data is kept, and the class tells how it is turned back into an object. Because of this,
 * renaming a key's string would leave data saved under the old name out of reach.
 */
package io.tormera.sdk;

public enum StorageKey {
    MANIFEST_STORAGE_KEY("ManifestStorage", ManifestConfig.class),
    COOKIE_STORAGE_KEY("CookieStorage", CookieStore.class),
    ADJUST_STORAGE_KEY("AdjStorage", AdjustStore.class),
    APPSFLYER_STORAGE_KEY("ApfStorage", AppsFlyerStore.class),
    /**
     * The fullscreen and banner picker keys share the class AdPickerStore, so only their name
     * strings keep the two stores apart.
     */
    FULLSCREEN_AD_PICKER_STORAGE_KEY("AdPickerStorage", AdPickerStore.class),
    BANNER_AD_PICKER_STORAGE_KEY("BannerAdPickerStorage", AdPickerStore.class),
    USAGE_STAT_STORAGE_KEY("UsageStatStorage", UsageStat.class),
    GENERAL_STORAGE_KEY("GeneralStorage", GeneralStorageData.class),
    PURCHASE_STORAGE_KEY("PurchaseStorage", PurchaseStorageData.class),
    USER_CONTEXT_STORAGE_KEY("UserContextStorage", UserContext.class),
    OWNED_GAME_PRODUCTS_STORAGE_KEY("OwnedGameProducts", OwnedGameProducts.class);

    /**
     * Always set together with storageKeyName by the constructor; the two are final and never
     * change.
     */
    public final Class<?> storageClass;
    public final String storageKeyName;

    StorageKey(String storageKeyName, Class<?> storageClass) {
        this.storageKeyName = storageKeyName;
        this.storageClass = storageClass;
    }
}
