package io.tormera.sdk

import java.util.Date

/**
 * Wraps a manifest for storage: it expires after its meta's ttl (seconds) from now.
 */
internal object ManifestMapper {
    fun toConfig(manifest: Manifest, adsApplied: Boolean): ManifestConfig =
        ManifestConfig(Date(System.currentTimeMillis() + (manifest.meta.ttl ?: 0) * 1000L), manifest, adsApplied)
}
