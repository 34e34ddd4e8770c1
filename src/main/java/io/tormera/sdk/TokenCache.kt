package io.tormera.sdk

import java.util.concurrent.atomic.AtomicReference

/**
 * The token of the manifest last applied, sent with the analytics events.
 */
internal class TokenCache {
    val reference = AtomicReference<String?>()

    fun token(): String? = reference.get()
}
