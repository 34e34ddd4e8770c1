/*
 * Signals initialization completion by calling the listener's onInitialized.
 */
package io.tormera.sdk

internal suspend fun notifyInitializedAction(listener: InitializationListener) {
    listener.onInitialized()
}
