/*
 * Declares a suspending save of a batch of analytics events that completes with Unit.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface StorableSaver {
    Object saveItems(List<AnalyticsEvent> list, Continuation<? super Unit> continuation);
}
