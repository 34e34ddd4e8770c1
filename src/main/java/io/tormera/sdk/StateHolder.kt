/*
 * Keeps a MetaDTO in an atomic reference that get reads, with one shared instance that getInstance
 * creates on first use.
 */
package io.tormera.sdk

import java.util.concurrent.atomic.AtomicReference

internal class StateHolder : UaSource, ValueProvider<MetaDTO?> {
    /**
     * get returns null until something stores a value here.
     */
    val reference = AtomicReference<MetaDTO?>()
    override fun get(): MetaDTO? {
        return reference.get()
    }

    companion object {
        private var instance: StateHolder? = null

        fun getInstance(): StateHolder {
            return instance ?: StateHolder().also {
                instance = it
            }
        }
    }
}
