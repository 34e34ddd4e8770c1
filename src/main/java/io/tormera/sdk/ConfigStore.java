/*
 * Extends KeyValueStore with a setter and getter for GeneralStorageData.
 */
package io.tormera.sdk;

public interface ConfigStore extends KeyValueStore {
    void setConfig(GeneralStorageData data);

    GeneralStorageData getConfig();
}
