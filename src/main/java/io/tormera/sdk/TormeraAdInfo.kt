package io.tormera.sdk

/**
 * Represents the data of an interacted ad unit.
 *
 * @property adId Unique ad identifier
 * @property impressionId Unique impression id
 * @property adType The type of the ad unit
 * @property productId Id of advertised product
 * @property campaignId id of the campaign
 * @property gameProductId Internal publisher's id of app
 * @property externalId Custom identification of the campaign
 */
open class TormeraAdInfo(
    val adId: String,
    val impressionId: String,
    val adType: String,
    val productId: String,
    val campaignId: String?,
    val gameProductId: String?,
    val externalId: String?
) {

    /**
     * Leaves gameProductId and externalId null.
     */
    constructor(
        adId: String,
        impressionId: String,
        adType: String,
        productId: String,
        campaignId: String?
    ) : this(adId, impressionId, adType, productId, campaignId, null, null)

    /**
     * Leaves externalId null. All constructors end in the primary one, so every field is assigned
     * exactly once.
     */
    constructor(
        adId: String,
        impressionId: String,
        adType: String,
        productId: String,
        campaignId: String?,
        gameProductId: String?
    ) : this(adId, impressionId, adType, productId, campaignId, gameProductId, null)
}
