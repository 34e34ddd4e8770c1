package io.tormera.sdk

/**
 * Each call returns whatever ComponentProvider.instance holds at that moment, which may be null.
 */
internal object SingletonProvider : () -> Any? {
    override fun invoke(): Any? = ComponentProvider.instance.get()
}
