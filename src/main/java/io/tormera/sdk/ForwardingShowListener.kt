/*
 * Wraps a caller's ShowListener so that most show callbacks are logged with the ad type and then
 * passed through. The two terminal callbacks, completion and failure, first set the shared
 * TormeraAds.sdkState back to IDLE under sdkStateLock. Because that reset comes before the wrapped
 * listener runs, code in that listener already sees IDLE.
 */
package io.tormera.sdk

/**
 * Forwards show callbacks to the user's [ShowListener] and resets the SDK state to IDLE
 * once the show completes or fails.
 */
internal class ForwardingShowListener(
    private val listener: ShowListener,
    private val adType: AdType,
) : ShowListener {
    override fun onShowCompleted(adInfo: TormeraAdInfo) {
        TormeraAds.logger.d("Notify showCompleted of $adType ad")
        synchronized(TormeraAds.sdkStateLock) {
            TormeraAds.sdkState = TormeraAds.Companion.SdkState.IDLE
        }
        listener.onShowCompleted(adInfo)
    }

    override fun onShowImpression(adInfo: TormeraAdInfo) {
        TormeraAds.logger.d("Notify showImpression of $adType ad, impressionId = ${adInfo.impressionId}")
        listener.onShowImpression(adInfo)
    }

    override fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward) {
        TormeraAds.logger.d("Notify userEarnedReward of $adType ad, rewardId = ${reward.id}")
        listener.onUserEarnedReward(adInfo, reward)
    }

    override fun onShowFailed(info: TormeraAdInfo?, error: ShowError) {
        synchronized(TormeraAds.sdkStateLock) {
            TormeraAds.sdkState = TormeraAds.Companion.SdkState.IDLE
        }
        // The wrapped listener gets a new ShowError rebuilt from error.type alone, not the
        // incoming error object.
        listener.onShowFailed(
            info = info,
            error = ShowError(error.type)
        )
    }

    override fun onShowAction(adEventInfo: TormeraAdEventInfo) {
        TormeraAds.logger.d("Notify showAction of $adType ad, action = ${adEventInfo.eventType}")
        listener.onShowAction(adEventInfo)
    }

    override fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo) {
        TormeraAds.logger.d("Notify playbackEvent of $adType ad, event = ${adEventInfo.eventType}")
        listener.onShowPlaybackEvent(adEventInfo)
    }
}
