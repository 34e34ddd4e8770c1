package io.tormera.sdk

/**
 * The rewarded show: isReady reads the config once, at construction, so later config changes are
 * not reflected.
 */
internal class RewardedAdShow(context: BehaviourContext, logger: Logger) : AdShowController(context, logger) {

    override val isReady: Boolean = !getConfigProvider().adCompletionAutoskipRewardedEnabled

    override fun showError(error: ShowError?) {
        val notNullError: ShowError = error ?: run {
            // No error: reward the user if the ad was completed, then report completion
            if (completed) {
                val compose = Reward(ad.objectId, ad.advertising)
                showListener.onUserEarnedReward(getAdInfo(), TormeraReward(compose.id))
            }
            showListener.onShowCompleted(getAdInfo())
            return
        }
        // Errors skip both the reward and onShowCompleted.
        notNullError.reportError()
    }

    /**
     * Runs the action once, right away, with PAUSE_AD instead of keeping it.
     */
    override fun addListener(action: (PlayerCommand) -> Unit) =
        action(PlayerCommand.PAUSE_AD)
}
