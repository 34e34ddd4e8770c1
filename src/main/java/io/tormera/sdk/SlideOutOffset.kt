package io.tormera.sdk

// Ends the slide one full height below the start position.
internal val slideOutOffset = fun(height: Int): Int { return height }
