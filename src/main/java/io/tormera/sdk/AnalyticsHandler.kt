package io.tormera.sdk

import android.content.Context

/**
 * The analytics events' handler (AnalyticsEventHandler): builds and stores the SDK's events, and fetches
 * and deletes the stored AnalyticsEvent records for the uploaders.
 */
interface AnalyticsHandler : Closeable, SdkComponent {

    override fun close()

    fun initialize(context: Context)

    fun prepare(adType: AdType)

    fun prepareWithOptions(adType: AdType, adFlowSource: AdFlowParams, extras: Map<String, Any>?)

    fun show(
        event: AnalyticEventMeta,
        ad: TormeraAdBase?,
        networkState: NetworkState? = null,
        clickSource: ClickSource? = null,
    )

    fun showWithOptions(
        event: AnalyticEventMeta,
        adType: AdType? = null,
        networkState: NetworkState? = null,
        extras: Map<String, Any>? = null,
    )

    fun showAd(
        event: AnalyticEventMeta,
        adType: AdType?,
        advertising: Ad?,
        objectId: String?,
        adFlowSource: AdFlowParams?,
        segmentControlState: SegmentControlState?,
        networkState: NetworkState? = null,
        clickSource: ClickSource? = null,
        extras: Map<String, Any>? = null,
        renderType: Overlay? = null,
        timestamps: EventTimestamps? = null,
    )

    fun release()

    fun observeChanges(changed: () -> Unit): ChangeSubscription

    suspend fun fetchItems(): List<AnalyticsEvent>

    suspend fun removeByIds(ids: List<String>)

    suspend fun clearAll()
}

/**
 * An ad as the analytics see it, by its object id.
 */
interface TormeraAd {
    val objectId: String
}
