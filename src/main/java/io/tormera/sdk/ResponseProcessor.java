package io.tormera.sdk;

import kotlin.coroutines.Continuation;

public interface ResponseProcessor {
    /**
     * Suspending: turns one AssetRequest into an AssetResult.
     */
    Object process(AssetRequest request, Continuation<? super AssetResult> continuation);
}
