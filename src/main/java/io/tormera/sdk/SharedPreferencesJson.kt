/*
 * Stores any value as Gson JSON text under the key's storage name.
 */
package io.tormera.sdk

import android.content.SharedPreferences

fun SharedPreferences.saveJson(key: StorageKey, value: Any?) {

    val editor = this.edit()

    editor.putString(key.storageKeyName, ComponentProvider.gson.toJson(value))
    // The value is written to disk in the background.
    editor.apply()
}
