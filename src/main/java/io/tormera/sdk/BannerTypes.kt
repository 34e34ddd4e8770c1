package io.tormera.sdk

/**
 * What the game hears of a banner: each ad it shows, and why none could be shown.
 */
interface AdViewListener {
    fun onShowImpression(adInfo: TormeraAdInfo)

    fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError)
}

/**
 * What a banner view tells its roller: shown on screen (whether rolling could start), gone from the
 * screen, destroyed.
 */
internal interface AdViewActionListener {
    fun onStart(): Boolean

    fun onStop()

    fun onViewDestroyed(view: TormeraAdView)
}

/**
 * A banner view, with the activity (its hash) that shows it and the listener the game gave for it.
 */
internal data class BannerSlot(val slotId: Int, val adView: TormeraAdView, val listener: AdViewListener)
