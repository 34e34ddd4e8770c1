package io.tormera.sdk

/**
 * Each call returns whatever JsonHelper.instance holds at that moment, which may be null.
 */
internal object SingletonProvider : () -> Any? {
    override fun invoke(): Any? = JsonHelper.instance.get()
}
