package sdk;

import android.app.Activity;
import android.app.Application;

import ocean.nomad.survival.simulator.UnityPlayerActivity;

/**
 * The app's Application. It names the game's activity, which the push receivers bring to the front.
 */
public class MyApplication extends Application {

    public static Class<? extends Activity> getActivityClass() {
        return UnityPlayerActivity.class;
    }

    public static String getActivityName() {
        return getActivityClass().getName();
    }
}
