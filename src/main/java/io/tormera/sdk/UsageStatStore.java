/*
 * A key-value store that also keeps one UsageStat you can read and replace.
 */
package io.tormera.sdk;

public interface UsageStatStore extends KeyValueStore {
    
    UsageStat getUsageStat();
    
    void setUsageStat(UsageStat usageStat);
}
