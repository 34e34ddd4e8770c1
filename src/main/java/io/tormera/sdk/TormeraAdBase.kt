/*
 * Holds the data shared by ad types. Only renderType can change after construction.
 */
package io.tormera.sdk

open class TormeraAdBase(
    val adType: AdType,
    override val objectId: String,
    val advertising: Ad,
    val adFlowSource: AdFlowParams,
    val segmentControlState: SegmentControlState?,
    val extras: Map<String, Any>,
) : TormeraAd {

    /**
     * Volatile so that a renderType set on one thread is seen by readers on other threads.
     */
    @Volatile
    var renderType : Overlay = Overlay.NATIVE
}
