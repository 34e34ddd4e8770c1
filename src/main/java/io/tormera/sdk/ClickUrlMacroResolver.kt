/*
 * Builds a click URL from a reward's web shop URL. It replaces the {client_user_id}, {click_id}
 * and {locale} tokens with URL-encoded values that come from lambdas. A value is fetched only when
 * its token appears in the URL. A missing shop URL gives null, and so does a null or empty value
 * for a token that is present.
 */
package io.tormera.sdk

import java.net.URLEncoder
import java.util.Locale
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

internal class ClickUrlMacroResolver(
    val userIdentifier: () -> String? = { null },
    val language: () -> String = { Locale.getDefault().language },
) {

    fun applyMacros(reward: Reward): String? {
        var url = reward.advertising.inAppPurchase.webShopUrl ?: return null
        val clickId = reward.id
        val replacements = mapOf(
            "{client_user_id}" to { resolveUserId() },
            "{click_id}" to { resolveClickId(clickId) },
            "{locale}" to { resolveLocale() },
        )
        for ((token, value) in replacements) {
            // A token may already be percent-encoded in the URL, as in %7Bclick_id%7D, so it is
            // matched in both its raw and encoded forms. The encoded form is matched
            // case-insensitively.
            val escapedToken = encodeUrlValue(token)
            val pattern = Regex.escape(escapedToken)
            val regex = Regex(pattern, RegexOption.IGNORE_CASE)
            if (!url.contains(token) && !regex.containsMatchIn(url)) {
                continue
            }
            // One unresolvable token aborts the whole URL; it is never left in place.
            val replacementValue = value() ?: return null
            val escapedValue = encodeUrlValue(replacementValue)
            url = url.replace(token, escapedValue)
                .replace(regex, Regex.escapeReplacement(escapedValue))
        }
        return url
    }

    private fun resolveUserId() = userIdentifier()
        ?.takeIf(String::isNotEmpty)

    private fun resolveClickId(clickId: String) = clickId.takeIf(String::isNotEmpty)

    private fun resolveLocale() = language().takeIf(String::isNotEmpty)

    // For example, "pt BR" becomes "pt%20BR".
    fun encodeUrlValue(value: String) = URLEncoder
        .encode(value, Charsets.UTF_8.name())
        .replace("+", "%20") // URLEncoder кодирует пробел как +, в URL нужен %20
}
