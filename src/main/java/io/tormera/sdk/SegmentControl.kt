package io.tormera.sdk

/**
 * Gives the purchase state as it stands now.
 */
internal interface SegmentControl {
    fun current(): PurchaseStorageData
}
