package io.tormera.sdk

/**
 * The two ad pickers, each keeping its store under its own key.
 */
internal enum class AdPickerType(val storageKey: StorageKey) {
    FULLSCREEN(StorageKey.FULLSCREEN_AD_PICKER_STORAGE_KEY),
    BANNER(StorageKey.BANNER_AD_PICKER_STORAGE_KEY),
}

/**
 * The ids of the ads a picker has already shown in the current round.
 */
internal data class AdPickerStore(val selectedAdIds: MutableSet<String>)
