/*
 * Function object that returns the same given string every call.
 */
package io.tormera.sdk

internal class StringSupplier(private val value: String) : () -> String {
    override fun invoke(): String = value
}
