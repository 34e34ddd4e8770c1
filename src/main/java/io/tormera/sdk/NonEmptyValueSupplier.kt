/*
 * Supplies the resolver's user identifier as a function value, turning an empty identifier into
 * null.
 */
package io.tormera.sdk

internal class NonEmptyValueSupplier(
    private val provider: ClickUrlMacroResolver,
) : () -> String? {
    override fun invoke(): String? {
        val value = provider.userIdentifier()

        return if (value != null && value.isNotEmpty()) {
            value
        } else {
            null
        }
    }
}
