package io.tormera.sdk;

/**
 * Exposes one AdHandler to callers through getHandler.
 */
public interface AdHandlerProvider {
    public AdHandler getHandler();
}
