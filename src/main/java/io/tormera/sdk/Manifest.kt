/*
 * Gson model of a downloaded manifest: metadata, a nested Config, the optional ad list and a
 * token, plus an optional version string.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class Manifest(
    @SerializedName("meta")
    val meta: MetaDTO,

    @SerializedName("config")
    val config: Config,

    @SerializedName("ads")
    val ads: List<AdDTO>?,

    @SerializedName("token")
    val token: String,

    @SerializedName("version")
    val version: String? = null,
) {
    override fun toString(): String {
        // version is left out of the printed form.
        return "ManifestDTO(meta=$meta, config=$config, ads=$ads, token=$token)"
    }

    /**
     * ads and cache are lateinit. Reading them before Gson fills them throws
     * UninitializedPropertyAccessException, so equals or hashCode on a Config lacking either would
     * throw too.
     */
    class Config {

        @SerializedName("ads")
        lateinit var ads: ConfigTypesDto<PricingOptions>

        @SerializedName("cache")
        lateinit var cache: ConfigTypesDto<CacheConfigDTO>

        @SerializedName("tracker")
        var tracker: RateLimitConfig? = null

        override fun toString(): String {
            return "ConfigDTO(ads=$ads, cache=$cache, tracker=$tracker)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Config) return false
            if (ads != other.ads) return false
            if (cache != other.cache) return false
            if (tracker != other.tracker) return false
            return true
        }

        override fun hashCode(): Int {
            var result = ads.hashCode()
            result = 31 * result + cache.hashCode()
            result = 31 * result + (tracker?.hashCode() ?: 0)
            return result
        }
    }
}
