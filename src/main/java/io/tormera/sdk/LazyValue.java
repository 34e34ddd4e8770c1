/*
 * Holds a lazily evaluated boolean condition, a character and a string in volatile fields that any
 * thread may set.
 */
package io.tormera.sdk;

import kotlin.jvm.functions.Function0;

public final class LazyValue {

    public volatile Function0<Boolean> condition;

    public volatile Character symbol;

    public volatile String text;

    public final Boolean evaluateCondition() {
        // Reads the volatile field once into a local, so a concurrent reset to null cannot slip in
        // between the null check and the call.
        Function0<Boolean> function0 = this.condition;
        if (function0 != null) {
            return function0.invoke();
        }
        // With no condition set, the result is null rather than false.
        return null;
    }
}
