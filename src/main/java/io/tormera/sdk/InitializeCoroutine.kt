/*
 * Starts the SDK off the caller's thread. initialize takes a new generation number under a lock,
 * builds the error handler and launches initializeCoroutine on the IO dispatcher.
 * initializeCoroutine checks the API key, then builds the ad controller's object graph: caches,
 * file system, purchase manager, manifest sync, asset, product and analytics synchronizers, ad
 * selectors, banner roller and install referrer tracker. Many objects are stored in adController
 * fields and read back from them by later constructors, so the order of assignments matters.
 * Finally adController.initializeAndRun gets a failure handler and a success handler that share
 * one AtomicBoolean.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * TormeraAds.initialize: starts the SDK with the app's API key (16 characters, no white space) on
 * the IO dispatcher; the listener hears whether it succeeded, and a failure is also stored as the
 * initialize_failed event (InitErrorHandler). A newer call supersedes an older one (generation).
 */
internal fun initialize(activity: Activity, apiKey: String, listener: InitializationListener) {
    // Components are built from the application context, not from the Activity.
    val context = activity.applicationContext
    // Holds this call's generation number in a mutable box, which is later handed to both the
    // success and the failure handler.
    val attempt = Ref.IntRef()
    // Incrementing and reading under TormeraAds.lock gives each concurrent call a distinct number.
    // For example, if generation is 2, this call takes 3 and the next call takes 4.
    synchronized(TormeraAds.lock) { attempt.element = ++TormeraAds.generation }
    val session = ComponentProvider.eventComponent(context)
    // Built on the caller's thread before the launch, so every exception from the coroutine
    // reaches the listener through this one handler.
    val onError = InitErrorHandler(session.getHandler(), listener)
    // A new scope is created for each call, and the Job it returns is not kept here.
    CoroutineScope(TormeraAds.dispatcherProvider.io).launch {
        try {
            initializeCoroutine(session.getHandler(), context, apiKey, session, activity, attempt, listener, onError)
        } catch (e: Exception) {
            // Only Exception subclasses are routed to onError; an Error thrown in the coroutine is
            // not.
            onError(e)
        }
    }
}

/**
 * Runs the whole setup in order. An InitError for a bad key is thrown after analytics is set up
 * but before any other component is built.
 */
suspend fun initializeCoroutine(
    adHandler: AnalyticsHandler,
    context: Context,
    key: String,
    component: AdsSession,
    activity: Activity,
    generation: Ref.IntRef,
    callback: InitializationListener,
    onError: (Throwable) -> Unit,
) {
        // Main thread setup
        initOnMainAction(context)

        // The analytics handler and context are set up before the key check, so even an invalid
        // key leaves analytics ready to record the failure.
        adHandler.initialize(context)
        // Events sent through TormeraAnalytics before this point were queued; they are stored now.
        TormeraAnalytics.attachContext(context.applicationContext)

        // Check API Key
        val trimmedKey = key.filter { !it.isWhitespace() }
        // Whitespace anywhere counts, not only at the ends. For example, "abcd efgh12345678"
        // shrinks when filtered and fails, and a 15-character key without spaces fails on length;
        // only exactly 16 non-whitespace characters pass.
        if (trimmedKey != key || trimmedKey.length != 16) {
            throw InitError(InitError.Type.INVALID_API_KEY)
        }

        // Log initialization
        Log.d(
            "AdsSdk",
            "[AdIntegrationManager] initializing with [${ComponentProvider.idProvider(context).sessionState.id}][6.3.0]",
        )

        // Objects instantiation
        val networkMonitor = ComponentProvider.networkMonitor(context)

        val batteryMonitor = ComponentProvider.batteryMonitor(context)
        // The battery monitor starts immediately, and only once the key has passed the check.
        batteryMonitor.start()

        val adController = AdController(
            networkMonitor,
            component,
            TaggedLogger(ClassNameResolver.tagOf(AdController::class.java)),
        )

        // Main purchase observer
        TormeraAds.mainPurchaseObserver = PurchaseObserverImpl()

        // These are fetched once from ComponentProvider and reused by the constructors below.
        val initTime = ComponentProvider.initTime
        val monotonicClock = ComponentProvider.monotonicClock(context)
        val purchaseObserver = TormeraAds.mainPurchaseObserver

        val idProvider = ComponentProvider.idProvider(context)
        val httpClient = ComponentProvider.httpClient(context)
        val storage = ComponentProvider.storage(context)
        val purchaseCache = ComponentProvider.purchaseCache(context)
        val manifestCache = ComponentProvider.manifestCache(context)
        val configProvider = ComponentProvider.configProvider(context)
        val billingConfigCache = ComponentProvider.billingConfigCache(context)

        // Shared active purchases cache, created once under the lock
        val activePurchasesCache = ComponentProvider.activePurchasesCacheInstance
            ?: synchronized(ComponentProvider.lock) {
                // This is the second null check, made inside the lock. If another thread created
                // the instance after the first read, that instance is used, so only one
                // PurchaseManager is stored in activePurchasesCacheInstance.
                ComponentProvider.activePurchasesCacheInstance ?: PurchaseManager(
                    ComponentProvider.purchaseCache(context),
                    UnityEnvironmentCheck(ComponentProvider),
                    TaggedLogger(ActivePurchasesCache::class.simpleName!!),
                    ComponentProvider.dispatcherProvider().io,
                ).also { ComponentProvider.activePurchasesCacheInstance = it }
            }

        val capabilitiesCache = ComponentProvider.capabilitiesCache(context)
        val userContextCache = ComponentProvider.userContextCache(context)
        val sessionDepthCache = ComponentProvider.sessionDepthCache(context)
        val userContextMonitor = ComponentProvider.userContextMonitor()

        // The clock is set on the controller early; the same clock is also passed to
        // ManifestSyncManager.
        adController.monotonicClock = monotonicClock

        // File system, image and asset caches
        val fs = FileSystem(context, TaggedLogger(ClassNameResolver.tagOf(FileSystem::class.java)))
        // fileSystem must be assigned before AssetFileCache and both StorageConfig calls read it
        // back from adController.
        adController.fileSystem = fs
        val imageLoader = ImageFileCache(fs, TaggedLogger(ClassNameResolver.tagOf(ImageFileCache::class.java)))
        // imageCache must be assigned here because AssetCleanupTask reads it from adController.
        adController.imageCache = imageLoader

        adController.imageLoader = ImageLoaderImpl(
            httpClient,
            imageLoader,
            TaggedLogger(ClassNameResolver.tagOf(ImageLoaderImpl::class.java)),
        )

        val assetCache = AssetFileCache(
            adController.fileSystem,
            TaggedLogger(ClassNameResolver.tagOf(AssetFileCache::class.java)),
        )
        // AssetDownloader reads adController.assetCache.
        adController.assetCache = assetCache

        // The cleaner combines the asset cache, the image cache and the repository session;
        // ManifestSyncManager receives it later.
        adController.assetCleaner = AssetCleanupTask(
            assetCache,
            adController.imageCache,
            adController.repository.session(),
            TaggedLogger(ClassNameResolver.tagOf(AssetCleanupTask::class.java)),
        )

        // Called just before breathMonitor is requested. The monitor then becomes
        // adController.breathMonitor, which many objects below read back.
        ComponentProvider.ensureInitialized()
        val breathMonitor = ComponentProvider.breathMonitor(context)
        adController.breathMonitor = breathMonitor

        // Must be assigned before ProductDetailsRepository, ManifestSyncManager and
        // PurchaseSyncer, which read this field or its billingConnection.
        adController.inAppPurchaseManager = InAppPurchaseManager(
            context,
            breathMonitor,
            manifestCache,
            purchaseObserver,
            billingConfigCache,
            activePurchasesCache,
            purchaseCache,
            adController.repository.getHandler(),
            TaggedLogger(ClassNameResolver.tagOf(InAppPurchaseManager::class.java)),
            Dispatchers.IO,
        )

        val assetDownloader = AssetDownloader(
            httpClient,
            adController.assetCache,
            TaggedLogger(ClassNameResolver.tagOf(AssetDownloader::class.java)),
        )

        val adLoader = AdLoader(
            assetDownloader,
            adController.imageLoader,
            TaggedLogger(ClassNameResolver.tagOf(AdLoader::class.java)),
            Dispatchers.IO,
        )

        val productDetailsRepository = ProductDetailsRepository(
            adController.inAppPurchaseManager,
            purchaseCache,
            TaggedLogger(ClassNameResolver.tagOf(ProductDetailsRepository::class.java)),
            Dispatchers.IO,
        )

        // The key is passed unchanged; after the check above it equals trimmedKey. Elapsed
        // realtime supplies the clock.
        val manifestClient = ManifestClient(
            key,
            idProvider,
            httpClient,
            billingConfigCache,
            activePurchasesCache,
            userContextCache,
            sessionDepthCache,
            ComponentProvider.mediationRevenueCache,
            GameProductQueue(storage, Dispatchers.IO),
            initTime,
            TaggedLogger(ClassNameResolver.tagOf(ManifestClient::class.java)),
            { SystemClock.elapsedRealtime() },
        )

        val assetStore = ComponentProvider.assetStore(context)
        val userContextSerializer = UserContextSerializer(userContextCache, ComponentProvider.gson)

        // CancelAndResetAction wraps adController, so the sync manager can act back on the
        // controller that owns it.
        val manifestSyncManager = ManifestSyncManager(
            context,
            manifestClient,
            adController.repository,
            assetStore,
            storage,
            manifestCache,
            capabilitiesCache,
            adController.assetCleaner,
            adController.inAppPurchaseManager.billingConnection,
            activePurchasesCache,
            adLoader,
            productDetailsRepository,
            monotonicClock,
            TaggedLogger(ClassNameResolver.tagOf(ManifestSyncManager::class.java)),
            Dispatchers.IO,
            CancelAndResetAction(adController),
            JsonSerializerAdapter(userContextSerializer),
        )

        // The scheduler drives the sync manager using the breath, network and user-context
        // monitors. It is stored as manifestSynchronizer and read back below as the first member
        // of the group.
        val manifestSynchronizer = ManifestSyncScheduler(
            manifestSyncManager,
            adController.breathMonitor,
            TaggedLogger(ClassNameResolver.tagOf(ManifestSyncScheduler::class.java)),
            configProvider,
            networkMonitor,
            userContextMonitor,
            userContextSerializer,
            Dispatchers.IO,
            { SystemClock.elapsedRealtime() },
        )

        adController.manifestSynchronizer = manifestSynchronizer

        val purchaseSyncer = PurchaseSyncer(
            adController.breathMonitor,
            adController.inAppPurchaseManager.billingConnection,
            adController.repository.getHandler(),
            configProvider,
            TaggedLogger(ClassNameResolver.tagOf(PurchaseSyncer::class.java)),
            Dispatchers.IO,
        )

        // This must be assigned before it is read back as purchasesSynchronizer for the group.
        adController.activePurchasesSynchronizer = purchaseSyncer

        val monitor = adController.breathMonitor

        val repository = adController.repository

        val synchronizer = adController.manifestSynchronizer

        val purchasesSynchronizer = adController.activePurchasesSynchronizer

        // AssetSynchronizer uses this session, while ProductDetailsSynchronizer calls
        // repository.session() again.
        val adDao = repository.session()
        // Groups five synchronizers in this list order: manifest, assets, product details, active
        // purchases and analytics upload.
        val dataSyncGroup = DataSynchronizerGroup(listOf<DataSynchronizer>(
            synchronizer,
            AssetSynchronizer(
                monitor,
                adDao,
                adLoader,
                TaggedLogger(ClassNameResolver.tagOf(AssetSynchronizer::class.java)),
                Dispatchers.IO,
            ),
            ProductDetailsSynchronizer(
                monitor,
                repository.session(),
                productDetailsRepository,
                TaggedLogger(ClassNameResolver.tagOf(ProductDetailsSynchronizer::class.java)),
                Dispatchers.IO,
            ),
            purchasesSynchronizer,
            // Uploads the stored analytics events, by priority, while the app is in the foreground
            // and online.
            PurchaseProcessor(
                monitor,
                repository.getHandler(),
                listOf(
                    EventTracker(key, repository, httpClient, RateLimitHolder(), TaggedLogger(ClassNameResolver.tagOf(EventTracker::class.java)), Dispatchers.IO),
                    MediumPriorityAnalyticsSender(key, repository, httpClient, TaggedLogger(ClassNameResolver.tagOf(MediumPriorityAnalyticsSender::class.java)), Dispatchers.IO),
                    HighPriorityAnalyticsSender(key, repository, httpClient, TaggedLogger(ClassNameResolver.tagOf(HighPriorityAnalyticsSender::class.java)), Dispatchers.IO),
                ),
                TaggedLogger(ClassNameResolver.tagOf(PurchaseProcessor::class.java)),
                Dispatchers.IO,
            ),
        ))

        // The group is in place before initializeAndRun is called.
        adController.synchronizer = dataSyncGroup

        // The fullscreen selector shares storage and the root path with the banner selector; the
        // two differ only in picker type and log tag.
        adController.adSelector = AdSelector(
            AdPickerType.FULLSCREEN,
            configProvider,
            storage,
            StorageConfig(adController.fileSystem.rootPath, Dispatchers.IO),
            TaggedLogger(ClassNameResolver.tagOf(AdSelector::class.java)),
        )

        // ServiceHolder takes adController.adSelector, so the fullscreen selector must be assigned
        // first.
        adController.controller = ServiceHolder(
            adController.breathMonitor,
            adController.repository,
            storage,
            configProvider,
            capabilitiesCache,
            adController.inAppPurchaseManager,
            activePurchasesCache,
            adController.imageLoader,
            adController.adSelector,
        )

        // The tag is "Banner" plus the class's simple name, which keeps banner logs apart from
        // fullscreen ones.
        adController.bannerAdSelector = AdSelector(
            AdPickerType.BANNER,
            configProvider,
            storage,
            StorageConfig(adController.fileSystem.rootPath, Dispatchers.IO),
            TaggedLogger("Banner" + AdSelector::class.simpleName!!),
        )

        // The banner roller runs on Dispatchers.Main, unlike the IO-bound objects above. It reads
        // bannerAdSelector, which is assigned just before.
        adController.bannerAdRoller = BannerAdRoller(
            adController.breathMonitor,
            adController.repository,
            configProvider,
            adController.imageLoader,
            adController.bannerAdSelector,
            adController.inAppPurchaseManager,
            TaggedLogger(ClassNameResolver.tagOf(BannerAdRoller::class.java)),
            Dispatchers.Main,
        )

        // The install referrer tracker writes through the repository handler and the asset store.
        adController.googlePlayInstallReferrerTracker = InstallReferrerListener(
            context,
            assetStore,
            adController.repository.getHandler(),
            TaggedLogger(ClassNameResolver.tagOf(InstallReferrerListener::class.java)),
            Dispatchers.IO,
        )

        // Shared flag telling whether the failure handler has already run
        val failed = AtomicBoolean(false)

        // Both handlers share failed: the failure handler sets it, and the success handler then
        // reports a recovery.
        val onSuccess = InitSuccessHandler(
                failed,
                adHandler, adController, generation, callback, networkMonitor,
        )

        // The failure handler reports through the same onError that initialize built, together
        // with this call's generation.
        val onFailure =
            InitFailureHandler(failed, onError, adController, generation)
        // Both handlers are passed in; the failure handler can set failed while this call runs.
        adController.initializeAndRun(onFailure, onSuccess)

        // Run the success handler if the failure handler has not run
        if (!failed.get()) {
            // failed is read only after initializeAndRun returns, so only a failure signalled by
            // then prevents this direct call.
            onSuccess()
        }
    }
