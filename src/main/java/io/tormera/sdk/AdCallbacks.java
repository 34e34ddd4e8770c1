package io.tormera.sdk;

/**
 * Callbacks for an ad being shown, clicked and closed.
 */
public interface AdCallbacks {
    
    void onClick();
    
    void onClose();
    
    void onShow();
}
