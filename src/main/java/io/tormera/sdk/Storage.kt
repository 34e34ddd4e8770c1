/*
 * KeyValueStore and the session, settings and model holders are all met by default methods that
 * forward to the typed properties and to getValue and setValue. An implementation therefore
 * supplies only those properties and the two generic methods.
 */
package io.tormera.sdk

/**
 * The SDK's persistent state (SharedPrefsStorage): usage counters, owned products, user context,
 * general and purchase data, the manifest and the ad pickers' stores.
 */
internal interface Storage : KeyValueStore, SessionHolder, SettingsHolder, ModelHolder {
    var usageStat: UsageStat?
    var ownedGameProducts: OwnedGameProducts
    var userContext: UserContext
    var generalStorage: GeneralStorageData
    var purchaseStorage: PurchaseStorageData
    val manifest: ManifestConfig?

    fun setManifest(manifest: Manifest)

    fun setManifestEnabled(manifest: Manifest)

    fun getAdPickerStore(type: AdPickerType): AdPickerStore

    fun setAdPickerStore(type: AdPickerType, usage: AdPickerStore)

    fun <T> setValue(key: StorageKey, value: T)

    fun <T> getValue(key: StorageKey): T?

    override fun get(key: StorageKey): Any? = getValue(key)

    /**
     * Any value goes through setValue with no type check here, so what a key accepts depends on
     * the implementation.
     */
    override fun put(key: StorageKey, value: Any?) = setValue(key, value)

    override fun getSession(): UserContext = userContext

    override fun getSettings(): OwnedGameProducts = ownedGameProducts

    override fun getModel(): PurchaseStorageData = purchaseStorage

    /**
     * setModel, setSettings and setSession each replace the whole stored object rather than
     * merging into it.
     */
    override fun setModel(purchaseStorageData: PurchaseStorageData) {
        purchaseStorage = purchaseStorageData
    }

    override fun setSettings(settings: OwnedGameProducts) {
        ownedGameProducts = settings
    }

    override fun setSession(session: UserContext) {
        userContext = session
    }
}
