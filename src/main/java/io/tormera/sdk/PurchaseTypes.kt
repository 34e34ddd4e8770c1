package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Where a purchase that still has to be confirmed stands.
 */
enum class PurchaseState {
    PENDING,
    CONFIRMED,
}

/**
 * The purchase cache's state for callers that only read it (PurchaseStore).
 */
internal interface SegmentControl {
    fun current(): PurchaseStorageData
}
