package io.tormera.sdk

internal class LazyStringLambda(
    private val source: ClickUrlMacroResolver
) : () -> String {
    /**
     * Reads language on each call, so the string reflects the value at invocation time.
     */
    override fun invoke(): String = source.language.invoke()
}
