package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface Transformer {
    /**
     * Suspending: takes a list of ads and completes with a transformed list.
     */
    Object transform(List<Ad> ads, Continuation<? super List<Ad>> continuation);
}
