/*
 * A key-value store that also keeps one PurchaseStorageData model you can read and replace.
 */
package io.tormera.sdk;

public interface ModelHolder extends KeyValueStore {
    
    PurchaseStorageData getModel();
    
    void setModel(PurchaseStorageData purchaseStorageData);
}
