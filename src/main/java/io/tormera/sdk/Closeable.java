/*
 * Declares one no-argument close method for implementing types to provide.
 */
package io.tormera.sdk;

public interface Closeable {
    void close();
}
