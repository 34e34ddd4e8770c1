/*
 * Function object that strips leading and trailing whitespace.
 */
package io.tormera.sdk

object TrimString: (String) -> String {
    override fun invoke(value: String): String = value.trim()
}
