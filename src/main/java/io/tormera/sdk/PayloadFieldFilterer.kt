/*
 * Removes every payload entry that any active filter matches and keeps the remaining keys in their
 * original order. Filters are rebuilt from the current meta config on each filter call, so a
 * config change applies to the next payload.
 */
package io.tormera.sdk

internal class PayloadFieldFilterer(private val configProvider: AdConfigProvider) {
    fun getMatchers(): List<PackageMatcher> {
        val filters: MutableList<PackageMatcher> = ArrayList()
        // Detailed reasons are removed only when a meta config exists and disables them. With no
        // config they are kept.
        if (!(configProvider.metaConfig?.eventDetailedReasonEnabled ?: true)) {
            filters.add(DetailedReasonFilter())
        }
        return filters
    }

    fun filter(payload: Map<String, String?>): Map<String, String?> {
        val filters = getMatchers()
        val sanitizedMap = LinkedHashMap<String, String?>()
        // An entry is dropped as soon as one filter matches. With no filters the result is a copy
        // of the input.
        for ((key, value) in payload) {
            var shouldRemove = false
            for (filter in filters) {
                if (filter.matchesPattern(key, value)) {
                    shouldRemove = true
                    break
                }
            }
            if (!shouldRemove) {
                sanitizedMap[key] = value
            }
        }
        return sanitizedMap
    }
}
