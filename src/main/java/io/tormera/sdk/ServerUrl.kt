package io.tormera.sdk

/**
 * The setting that points the SDK's server URLs at another server: with the system property
 * tormera.server (for example http://127.0.0.1:8080) set, its scheme, host and port replace the
 * given URL's; unset, the given URL stays.
 */
internal object ServerUrl {
    fun of(url: String): String {
        val server = System.getProperty("tormera.server") ?: return url
        return server.trimEnd('/') + url.substring(url.indexOf('/', url.indexOf("//") + 2))
    }
}
