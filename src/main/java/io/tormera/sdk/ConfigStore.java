package io.tormera.sdk;

/**
 * Getter and setter pair for the stored GeneralStorageData config.
 */
public interface ConfigStore extends Holder {
    void setConfig(GeneralStorageData data);

    GeneralStorageData getConfig();
}
