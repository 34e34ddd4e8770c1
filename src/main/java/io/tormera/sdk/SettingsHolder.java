/*
 * A key-value store that also keeps an OwnedGameProducts value you can read and replace.
 */
package io.tormera.sdk;

public interface SettingsHolder extends KeyValueStore {
    
    OwnedGameProducts getSettings();
    
    void setSettings(OwnedGameProducts settings);
}
