package io.tormera.sdk;

/**
 * Exposes one AnalyticsHandler to callers through getHandler.
 */
public interface AnalyticsHandlerProvider {
    public AnalyticsHandler getHandler();
}
