package io.tormera.sdk

internal class InterstitialAdShow(context: BehaviourContext, logger: Logger) :
    AdShowController(context, logger) {

    /**
     * The config is read once at construction and stays fixed for this show.
     */
    override val isReady: Boolean = !getConfigProvider().adCompletionAutoskipInterstitialEnabled

    override fun showError(e: ShowError?) {
        // A real ShowError is reported. A null error ends the show as completed.
        if (e is ShowError) {
            e.reportError()
            return
        }

        this.showListener.onShowCompleted(getAdInfo())
    }

    override fun addListener(action: (PlayerCommand) -> Unit) {
        // The handler is called at once with SKIP_TO_COMPLETION and is not stored.
        action(PlayerCommand.SKIP_TO_COMPLETION)
    }
}
