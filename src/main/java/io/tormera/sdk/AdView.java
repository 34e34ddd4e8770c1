/*
 * Contract for an ad surface that is opened in an activity, resized, started, shown an error and
 * closed.
 */
package io.tormera.sdk;

import android.app.Activity;

public interface AdView {
    
    void close();
    
    void onResize(float width, float height);
    
    void onStart();
    
    void open(Activity activity, AdAction action);
    
    void showError(ShowError error);
}
