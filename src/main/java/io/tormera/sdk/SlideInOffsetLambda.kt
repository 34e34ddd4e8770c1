package io.tormera.sdk

// Starts the slide one full height below the final position.
internal val SlideInOffsetLambda = fun(height: Int): Int { return height }
