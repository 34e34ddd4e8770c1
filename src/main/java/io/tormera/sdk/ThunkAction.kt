/*
 * Wraps a lambda that takes no arguments; invoking the wrapper calls that lambda directly.
 */
package io.tormera.sdk

internal class ThunkAction(
    private val action: () -> Unit
) : () -> Unit by action
