package io.tormera.sdk

class LazyStringLambda(
    private val source: ClickUrlMacroResolver
) : () -> String {
    /**
     * Reads languageProvider on each call, so the string reflects the value at invocation time.
     */
    override fun invoke(): String = source.languageProvider.invoke()
}
