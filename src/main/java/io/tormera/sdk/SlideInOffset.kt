package io.tormera.sdk

// Starts the slide one full height below the final position.
internal val slideInOffset = fun(height: Int): Int { return height }
