package io.tormera.sdk;

import android.app.Activity;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface AdComposeHost {
    
    /**
     * composer and changed follow the Compose compiler's calling convention and must be passed
     * through unchanged.
     */
    Function2<Composer, Integer, Unit> buildComposable(boolean cardMode, Composer composer, int changed);
    
    void prepare();
    
    void attach(AdView adView, Activity activity);
    
    void destroy();
    
    void pause();
    
    void setVisible(boolean visible);
}
