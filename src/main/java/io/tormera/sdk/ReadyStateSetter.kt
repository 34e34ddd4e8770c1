/*
 * Invoking it enables skipping on the owning playback view model.
 */
package io.tormera.sdk

internal class ReadyStateSetter(
    private val owner: AdPlaybackViewModel,
) {

    suspend operator fun invoke() {
        owner.isSkipEnabled.value = true
    }
}
