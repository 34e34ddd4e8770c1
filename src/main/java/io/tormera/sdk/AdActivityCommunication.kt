/*
 * Bundles the ad, its show listener, and the session, storage, monitoring, config and asset
 * services under one id.
 */
package io.tormera.sdk

internal data class AdActivityCommunication(
    val ad: PlayerAdBase,
    val listener: ShowListener,
    val repository: AdsSession,
    val storage: Storage,
    val onlineMonetizationManager: OnlineMonetizationHandler,
    val monitor: BreathMonitor,
    val configProvider: AdConfigProvider,
    val imageLoader: AssetRepository,
    val id: String
)
