/*
 * When invoked, logs, clears the owner's busy flag, then starts a context-change fetch.
 */
package io.tormera.sdk

internal class ClearStateLambda(
    private val owner: ManifestSyncScheduler,
) : () -> Unit {

    override fun invoke() {
        owner.logger.d("onStop")

        owner.busy.set(false)
        owner.fetchOnContextChange()
    }
}
