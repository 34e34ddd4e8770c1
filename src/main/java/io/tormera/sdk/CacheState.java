/*
 * Holds a cache switch and cached text that other threads can read.
 */
package io.tormera.sdk;

public final class CacheState {
    /**
     * Volatile, so a write on one thread is seen by reads on others; caching starts enabled and
     * cachedValue starts null.
     */
    public volatile boolean enabled = true;
    public volatile String cachedValue;
}
