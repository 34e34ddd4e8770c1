package io.tormera.sdk

import java.util.Objects

internal abstract class AbstractAdShow(context: BehaviourContext, logger: Logger) :
    AdShowController(context, logger) {

    /**
     * Config values are read once at construction and stay fixed for this show.
     */
    private val maxAttempts: Int = (this.configProvider.maxAttempts)
    private val isMuted: Boolean = (this.configProvider.isMuted)
    private val isSkippable: Boolean = !this.configProvider.isSkipDisabled

    override fun showError(e: ShowError?) {

        logger.javaClass

        this.isMonitoring()
        this.showState.get()
        Objects.toString(e?.type)

        // A real ShowError is reported. A null error ends the show as completed.
        if (e is ShowError) {
            this.reportError(e)
            return
        }

        this.showListener.onShowCompleted(this.adInfo)
    }

    override fun setActionHandler(action: (PlayerCommand) -> Unit) {
        // The handler is called at once with SKIP_TO_COMPLETION and is not stored.
        action(PlayerCommand.SKIP_TO_COMPLETION)
    }

    override fun maxAttemptCount(): Int {
        return this.maxAttempts
    }

    override fun isSkipAllowed(): Boolean {
        return this.isSkippable
    }

    override fun startsMuted(): Boolean {
        return this.isMuted
    }
}
