/*
 * Matches only the key "detailed_reason" in both checks. The value list and the pattern are
 * ignored.
 */
package io.tormera.sdk

internal class DetailedReasonFilter :
    PackageMatcher {
    override fun matchesAny(key: String, value: List<String>): Boolean {
        return key == "detailed_reason"
    }

    override fun matchesPattern(key: String, pattern: String?): Boolean {
        return key == "detailed_reason"
    }

}
