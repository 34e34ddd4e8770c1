// Stand-in for the Unity engine's player view (the engine is not rebuilt here). It is a plain view, keeps the
// current activity, and records and prints each message that the app sends to the game.
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Every message sent to the game, as "object.method(argument)", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public UnityPlayer(ContextWrapper context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String message = gameObject + "." + method + "(" + argument + ")";
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println("to the game: " + message);
    }

    /** The engine ends its process here; the stand-in has no process of its own to end. */
    protected void kill() {
    }
}
