package io.tormera.sdk

import java.util.concurrent.CopyOnWriteArrayList

/** The banners' listeners that AdController.reset drops with the banner views. */
internal object BannerAdCommunication {
    val callbacks = CopyOnWriteArrayList<AdViewListener>()
}
