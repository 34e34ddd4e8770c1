package io.tormera.sdk

/**
 * block is a var so the callback can be replaced after the holder is shared.
 */
class CallbackHolder(var block: () -> Unit)
