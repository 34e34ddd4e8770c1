package io.tormera.sdk;

import kotlin.coroutines.Continuation;

/**
 * Both calls are suspend-style; request yields Capabilities, and present yields only completion.
 */
public interface AdPresenter extends Provider {
    public java.lang.Object present(AdFlowParams adIds, Continuation<? super kotlin.Unit> continuation);

    public java.lang.Object request(AdFlowParams adIds, Continuation<? super Capabilities> continuation);
}
