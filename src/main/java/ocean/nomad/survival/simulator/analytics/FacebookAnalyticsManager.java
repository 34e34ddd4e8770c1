/*
 * Forwards app events to a Facebook AppEventsLogger held in a static field. Initialize must run
 * first; until then every Event call is silently dropped, as is any name containing a dot.
 */
package ocean.nomad.survival.simulator.analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class FacebookAnalyticsManager {

	private static AppEventsLogger logger;

    public static void Initialize(Context context ) {

        logger = AppEventsLogger.newLogger(context);
    }

    public static void Event(String name) {
        if (logger != null && !IsWithPoints(name))
            logger.logEvent(name);
    }

    public static void Event(String name, String value) {
        if (logger != null && !IsWithPoints(name)) {
            Bundle bundle = new Bundle();
            // The value is stored under the event name itself as the parameter key.
            bundle.putString(name, value);

            logger.logEvent(name, bundle);
        }
    }

    private static boolean IsWithPoints(String name) {
        // Called only once logger is set, and a null name throws NullPointerException here.
        return name.contains(".");
    }
}
