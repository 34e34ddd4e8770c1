/*
 * Lists segment control states; beautified lowercases each name, e.g. NOT_NEEDED gives not_needed.
 */
package io.tormera.sdk

import java.util.Locale

enum class SegmentControlState {
    NOT_READY,
    APPLIED,
    EXECUTED,
    NOT_NEEDED,
    NOT_NEEDED_IAP_PENDING;

    fun beautified(): String = name.lowercase(Locale.ROOT)
}
