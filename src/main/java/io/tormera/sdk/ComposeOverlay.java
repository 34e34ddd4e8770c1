package io.tormera.sdk;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.State;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ComposeOverlay extends ComposeBase {
    
    AdViewHandle createView(Context context);
    
    /**
     * $composer and $changed are Compose compiler parameters; hidden is observed as state.
     */
    void renderOverlay(State<Boolean> hidden, Function1<? super AdAction,Unit> action,
            Composer $composer, int $changed);
}
