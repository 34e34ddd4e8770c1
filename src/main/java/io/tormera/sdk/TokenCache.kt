package io.tormera.sdk

import java.util.concurrent.atomic.AtomicReference

/**
 * The token of the manifest last applied, sent with the analytics events.
 */
internal class TokenCache {
    /** One token for all holders: the one the last applied manifest carried. */
    val reference: AtomicReference<String?> get() = shared

    fun token(): String? = reference.get()

    private companion object {
        val shared = AtomicReference<String?>()
    }
}
