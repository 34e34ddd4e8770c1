package io.tormera.sdk

import java.util.concurrent.atomic.AtomicReference

internal class StateHolder : UaSource, ValueProvider<AppMeta?> {
    val reference = AtomicReference<AppMeta?>()
    override fun get(): AppMeta? {
        return reference.get()
    }

    companion object {
        private var instance: StateHolder? = null

        /**
         * Returns the shared holder, creating it on the first call.
         */
        fun getInstance(): StateHolder {
            return instance ?: StateHolder().also {
                instance = it
            }
        }
    }
}
