/*
 * Carries an ad's info plus the type of event that happened to it, and passes every other field up
 * to TormeraAdInfo.
 */
package io.tormera.sdk

class TormeraAdEventInfo(
    adId: String, impressionId: String,
    adType: String,
    productId: String,
    campaignId: String?,
    val eventType: String,
    gameProductId: String?,
    externalId: String?
) : TormeraAdInfo(adId, impressionId, adType, productId, campaignId, gameProductId, externalId) {

    /**
     * Leaves both gameProductId and externalId null.
     */
    constructor(
        adId: String, impressionId: String,
        adType: String,
        productId: String,
        campaignId: String?,
        eventType: String
    ) : this(adId, impressionId, adType, productId, campaignId, eventType, null, null)


    /**
     * Leaves only externalId null.
     */
    constructor(
        adId: String, impressionId: String,
        adType: String,
        productId: String,
        campaignId: String?,
        eventType: String,
        gameProductId: String?
    ) : this(adId, impressionId, adType, productId, campaignId, eventType, gameProductId, null)

}
