/*
 * Loads a list of T as a Kotlin suspend call through a continuation.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface ListLoader<T> {
    public Object load(
            Continuation<? super List<T>> continuation
    );
}
