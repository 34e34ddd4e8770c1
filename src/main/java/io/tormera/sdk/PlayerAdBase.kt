/*
 * An ad that also carries the compose host used to show it, plus optional HTML content.
 */
package io.tormera.sdk

class PlayerAdBase(
    adType: AdType,
    objectId: String,
    advertising: Ad,
    val player: AdComposeHost,
    adFlowSource: AdFlowParams,
    segmentControlState: SegmentControlState?,
    extras: Map<String, Any>,
    htmlContent: String?
) : TormeraAdBase(adType, objectId, advertising, adFlowSource, segmentControlState, extras) {

    val htmlContent: String? = htmlContent

    init {
    // Supplying HTML switches renderType from the NATIVE default to HTML; without it, the ad stays
    // NATIVE.
    if (htmlContent != null) {
        renderType = Overlay.HTML
    }
}
}
