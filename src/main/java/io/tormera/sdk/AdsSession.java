package io.tormera.sdk;

/**
 * Adds session() to AdHandlerProvider and Closeable, exposing the AdvertisingService.
 */
public interface AdsSession extends AdHandlerProvider, Closeable {
    AdvertisingService session();
}
