/*
 * Holds one asset path, printed by toString in data-class form.
 */
package io.tormera.sdk

data class AssetInfo(
    val assetPath: String
) {
    override fun toString(): String {
        return "AssetInfo(assetPath=$assetPath)"
    }
}
