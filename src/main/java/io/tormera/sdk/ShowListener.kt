package io.tormera.sdk

/**
 * What the game hears of a fullscreen show: the impression, the reward, the end or the failure, and
 * the clicks and playback milestones between them.
 */
interface ShowListener {
    fun onShowImpression(adInfo: TormeraAdInfo)

    fun onShowCompleted(adInfo: TormeraAdInfo)

    fun onShowFailed(info: TormeraAdInfo?, error: ShowError)

    fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward)

    fun onShowAction(adEventInfo: TormeraAdEventInfo)

    fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo)
}
