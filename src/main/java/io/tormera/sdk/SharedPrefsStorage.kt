/*
 * Stores SDK state as JSON strings in SharedPreferences, one entry per StorageKey, and reads it
 * back through Gson into that key's storage class. Every typed property and the ad-picker
 * accessors go through setValue and getValue. getValue first runs migrateKeys, so stored entries
 * whose names StorageKey does not list are moved onto listed keys before any read. Readers get
 * null, or an empty default object, when an entry is missing or cannot be parsed.
 */
package io.tormera.sdk

import android.content.SharedPreferences
import com.google.gson.JsonSyntaxException

internal class SharedPrefsStorage(
    private val preferences: SharedPreferences,
    private val logger: Logger
): Storage {
    /**
     * Runs once per instance, before any read, and drops the entry named by BANNER_STORAGE_KEY;
     * apply writes the removal to disk in the background.
     */
    init {
        if (preferences.all.keys.contains(BANNER_STORAGE_KEY)) {
            with (preferences.edit()) {
                remove(BANNER_STORAGE_KEY)
                apply()
            }
        }
    }

    override var usageStat: UsageStat?
        get() = getValue(StorageKey.USAGE_STAT_STORAGE_KEY)
        set(usageStat) {
            setValue(StorageKey.USAGE_STAT_STORAGE_KEY, usageStat)
        }

    /**
     * Here and in the next three properties, a missing or unreadable entry yields an empty
     * default, so callers never get null.
     */
    override var ownedGameProducts: OwnedGameProducts
        get() = getValue<OwnedGameProducts>(StorageKey.OWNED_GAME_PRODUCTS_STORAGE_KEY) ?: OwnedGameProducts(emptyList())
        set(ownedGameProducts) {
            setValue(StorageKey.OWNED_GAME_PRODUCTS_STORAGE_KEY, ownedGameProducts)
        }

    override var userContext: UserContext
        get() = getValue<UserContext>(StorageKey.USER_CONTEXT_STORAGE_KEY) ?: UserContext(mutableMapOf())
        set(userContext) {
            setValue(StorageKey.USER_CONTEXT_STORAGE_KEY, userContext)
        }

    override var generalStorage: GeneralStorageData
        get() = getValue<GeneralStorageData>(StorageKey.GENERAL_STORAGE_KEY) ?: GeneralStorageData()
        set(generalStorageData) {
            setValue(StorageKey.GENERAL_STORAGE_KEY, generalStorageData)
        }

    override var purchaseStorage: PurchaseStorageData
        get() = getValue<PurchaseStorageData>(StorageKey.PURCHASE_STORAGE_KEY) ?: PurchaseStorageData()
        set(purchaseStorageData) {
            setValue(StorageKey.PURCHASE_STORAGE_KEY, purchaseStorageData)
        }

    override val manifest: ManifestConfig?
        get() = getValue(StorageKey.MANIFEST_STORAGE_KEY)

    /**
     * Keeps the version of the stored manifest, and keeps ads applied only if a config was stored
     * before and its adsApplied is not false. With nothing stored the flag is false; with
     * adsApplied null or true it stays true.
     */
    override fun setManifest(manifest: Manifest) {
        val prev = this.manifest
        val manifest = manifest.copy(version = prev?.manifest?.version)
        setValue(StorageKey.MANIFEST_STORAGE_KEY, ManifestMapper.toConfig(manifest, prev != null && prev.adsApplied != false))
    }

    /**
     * Unlike setManifest, this always sets ads applied to true and does not keep the stored
     * version.
     */
    override fun setManifestEnabled(manifest: Manifest) {
        setValue(StorageKey.MANIFEST_STORAGE_KEY, ManifestMapper.toConfig(manifest, true))
    }

    override fun getAdPickerStore(type: AdPickerType): AdPickerStore =
        getValue<AdPickerStore>(type.storageKey) ?: AdPickerStore(mutableSetOf())

    override fun setAdPickerStore(type: AdPickerType, usage: AdPickerStore) {
        setValue(type.storageKey, usage)
    }

    override fun <T> setValue(key: StorageKey, value: T) {
        preferences.saveJson(key, value)
    }

    /**
     * Gson returns null for a missing entry, and an entry that is not valid JSON also gives null
     * through the catch. Other exceptions reach the caller.
     */
    override fun <T> getValue(key: StorageKey): T? {
        migrateKeys()

        val k = key.storageKeyName
        val cls = key.storageClass

        @Suppress("UNCHECKED_CAST")
        val storageData =
            try {
                ComponentProvider.gson.fromJson(preferences.getString(k, null), cls) as T?
            } catch (e: ClassCastException) {
                null
            } catch (e: JsonSyntaxException) {
                null
            }

        return storageData
    }

    // Moves values stored under keys unknown to StorageKey onto the listed keys that are not stored yet.
    private fun migrateKeys() {
        val storageKeyNames = StorageKey.values().map { it.storageKeyName }
        val allKeys = preferences.all
        val deprecatedKeys = allKeys.filter { !storageKeyNames.contains(it.key) }.keys.toList()

        if (deprecatedKeys.isNotEmpty()) {
            logger.log("doing migration for $deprecatedKeys")

            val newKeys = listOf(
                StorageKey.USAGE_STAT_STORAGE_KEY,
                StorageKey.FULLSCREEN_AD_PICKER_STORAGE_KEY,
                StorageKey.BANNER_AD_PICKER_STORAGE_KEY,
                StorageKey.MANIFEST_STORAGE_KEY,
                StorageKey.COOKIE_STORAGE_KEY,
            )
            // Each listed key, in this order, takes at most one old entry: the first old key whose
            // JSON parses into that key's class is copied over and deleted. For example, with old
            // keys A and B and none of the listed keys stored, if A parses as a usage stat it
            // moves to USAGE_STAT_STORAGE_KEY, and only B is left for the fullscreen picker key.
            for (newKey in newKeys) {
                // Read again on each pass because the previous pass may have added a listed key
                // and removed an old one; apply updates the in-memory map at once.
                val currentKeys = preferences.all.keys.toList()

                if (currentKeys.contains(newKey.storageKeyName)) continue

                // Old keys are the stored keys that StorageKey does not name; the current ones keep
                // their data.
                val oldKeys = currentKeys.filter { !storageKeyNames.contains(it) }

                // No old entries are left to move, so the remaining listed keys are not checked.
                if (oldKeys.isEmpty()) {
                    break
                }

                for (oldKey in oldKeys) {
                    val cls = newKey.storageClass

                    val storageData =
                        try {
                            ComponentProvider.gson.fromJson(preferences.getString(oldKey, null), cls)
                        } catch (e: ClassCastException) {
                            logger.error("migrateKeys - deserialize - $oldKey [${cls.simpleName}] get class cast exception: ${e.message}")
                            null
                        } catch (e: JsonSyntaxException) {
                            logger.error("migrateKeys - deserialize - $oldKey [${cls.simpleName}]  get json syntax exception: ${e.message}")
                            null
                        }

                    if (storageData != null) {
                        setValue(newKey, storageData)
                        preferences.edit().remove(oldKey).apply()
                        break
                    }
                }
            }
        }
    }

    private companion object {
        const val BANNER_STORAGE_KEY = "BannerStorage"
    }
}
