package io.tormera.sdk;

/**
 * Adds session() to AnalyticsHandlerProvider and Closeable, exposing the AdvertisingService.
 */
public interface AdsSession extends AnalyticsHandlerProvider, Closeable {
    AdvertisingService session();
}
