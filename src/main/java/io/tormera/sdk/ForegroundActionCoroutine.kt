/*
 * Runs the block through the owner only while the owner's stopped flag is unset.
 */
package io.tormera.sdk

internal class ForegroundActionCoroutine(
    private val owner: BillingConnection,
    private val block: suspend BillingConnectionState.() -> Unit
) {

    suspend fun execute() {
        if (!owner.stopped.get()) {
            owner.runAction(block)
        }
    }
}
