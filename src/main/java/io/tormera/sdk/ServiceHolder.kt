package io.tormera.sdk

/**
 * Wires the given dependencies into a single TormeraAdShowManager, which callers reach only
 * through service.
 */
internal class ServiceHolder(
    monitor: BreathMonitor,
    repository: AdsSession,
    storage: Storage,
    configProvider: AdConfigProvider,
    mediationOverrideUpdater: AdPresenter,
    inAppPurchaseManager: InAppPurchaseManager,
    activePurchasesCache: ActivePurchasesCache,
    imageLoader: AssetRepository,
    adPicker: AdSelector,
) {

    /**
     * The logger tag comes from TormeraAdShowManager's class, so these log lines carry the
     * manager's tag.
     */
    val service: TormeraAdShowManager = TormeraAdShowManager(
        breathMonitor = monitor,
        repository = repository,
        storage = storage,
        fullscreenVideoAdPicker = adPicker,
        configProvider = configProvider,
        mediationOverrideCache = mediationOverrideUpdater,
        imageLoader = imageLoader,
        inAppPurchaseManager = inAppPurchaseManager,
        activePurchasesCache = activePurchasesCache,
        logger = TaggedLogger(ClassNameResolver.resolve(TormeraAdShowManager::class.java))
    )
}
