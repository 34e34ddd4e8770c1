package io.tormera.sdk;

/**
 * Exposes one AnalyticsHandler to callers through getHandler.
 */
public interface AdHandlerProvider {
    public AnalyticsHandler getHandler();
}
