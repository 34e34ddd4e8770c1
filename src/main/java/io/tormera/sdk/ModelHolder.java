package io.tormera.sdk;

/**
 * Holder that reads and replaces the stored PurchaseStorageData.
 */
public interface ModelHolder extends Holder {
    
    PurchaseStorageData getModel();
    
    void setModel(PurchaseStorageData purchaseStorageData);
}
