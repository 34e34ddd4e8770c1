package io.tormera.sdk;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Controls one ad's display; showing needs the host Activity and an AdFormat.
 */
public interface AdController2 extends io.tormera.sdk.AdLifecycle {
    
    /**
     * Listeners receive player commands such as SKIP_TO_COMPLETION or PAUSE_AD.
     */
    void addListener(Function1<? super io.tormera.sdk.PlayerCommand,Unit> commandListener);
    
    void dismiss();
    
    int getStatus();
    
    boolean isReady();
    
    boolean isShowing();
    
    void setActionHandler(Function2<? super android.app.Activity, ? super ShowResult,Unit> handler);
    
    void show(Activity activity, AdFormat format);
    
    void showError(ShowError error);
}
