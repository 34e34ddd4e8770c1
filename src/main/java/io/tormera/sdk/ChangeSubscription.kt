package io.tormera.sdk

/**
 * block is a var so the callback can be replaced after the subscription is shared.
 */
class ChangeSubscription(var block: () -> Unit)
