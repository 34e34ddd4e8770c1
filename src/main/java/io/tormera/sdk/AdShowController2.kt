package io.tormera.sdk

/**
 * These overrides read config once, at construction, so later config changes are not reflected.
 */
abstract class AdShowController2(context: BehaviourContext, logger: Logger) : AdShowController(context, logger) {

    override val status: Int = config.maxRetries

    override val isShowing: Boolean = !config.isFullscreenDisabled

    override val isReady: Boolean = config.isClosable

    override fun showError(error: ShowError?) {
        val notNullError: ShowError = error ?: run {
            // No error: reward the user if the ad was completed, then report completion
            if (completed) {
                val compose = DroneApi(ad.objectId, ad.advertising)
                showListener.onUserEarnedReward(this.adInfo, TormeraReward(compose.id))
            }
            showListener.onShowCompleted(adInfo)
            return
        }
        // Errors skip both the reward and onShowCompleted.
        reportError(notNullError)
    }

    /**
     * Runs the action once, right away, with PAUSE_AD instead of keeping it.
     */
    override fun addListener(action: (PlayerCommand) -> Unit) =
        action(PlayerCommand.PAUSE_AD)
}
