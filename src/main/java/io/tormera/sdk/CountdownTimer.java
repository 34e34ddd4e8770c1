package io.tormera.sdk;

import kotlin.coroutines.Continuation;

/**
 * Both calls are suspend-style and answer through the continuation or directly.
 */
public interface CountdownTimer {
    java.lang.Object awaitTick(Continuation<? super kotlin.Unit> continuation);

    java.lang.Object computeRemaining(Long remaining, Continuation<? super Long> continuation);
}
