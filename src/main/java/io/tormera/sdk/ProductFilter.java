/*
 * Declares a suspending filter that reduces a list of ad references to a subset.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface ProductFilter {
    Object filterProducts(List<? extends AdReference> list, Continuation<? super List<? extends AdReference>> continuation);
}
