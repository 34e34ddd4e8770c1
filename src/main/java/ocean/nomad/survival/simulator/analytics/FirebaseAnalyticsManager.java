/*
 * Forwards events to a static FirebaseAnalytics instance, dropping them before Initialize runs or
 * when the key contains a dot.
 */
package ocean.nomad.survival.simulator.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsManager {
    private static FirebaseAnalytics logger;

    public static void Initialize(Context context) {
        logger = FirebaseAnalytics.getInstance(context);
    }

    public static void Event(String key) {
        if (logger != null && !IsWithPoints(key)) {
            // A null bundle logs the event with no parameters.
            logger.logEvent(key, null);
        }
    }

    public static void Event(String key, String value) {
        if (logger != null && !IsWithPoints(key)) {
            Bundle bundle = new Bundle();
            // The value goes under the standard ITEM_NAME parameter, not under the key.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, value);
            logger.logEvent(key, bundle);
        }
    }

    private static boolean IsWithPoints(String key) {
        return key.contains(".");
    }
}
