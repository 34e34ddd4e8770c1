package io.tormera.sdk

import com.google.gson.Gson

/**
 * The SDK's component registry: each shared component is made once, on first use.
 */
class ComponentProvider {
    companion object {
        @JvmField
        val gson: Gson = Gson()
    }
}

/**
 * The same registry under the name some callers use.
 */
typealias JsonHelper = ComponentProvider
