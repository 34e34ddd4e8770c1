// The example of the game's part: the calls that the game makes into the app, as the game would make them.
package ocean.nomad.survival.simulator

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import ocean.nomad.survival.simulator.analytics.FacebookAnalyticsManager
import ocean.nomad.survival.simulator.analytics.FirebaseAnalyticsManager
import org.robolectric.Shadows.shadowOf

object GameExample {

    fun play(activity: Activity) {
        println("game: analytics")
        FacebookAnalyticsManager.Initialize(activity)
        FirebaseAnalyticsManager.Initialize(activity)
        FacebookAnalyticsManager.Event("level_started")
        FacebookAnalyticsManager.Event("level_completed", "3")
        FirebaseAnalyticsManager.Event("level_completed", "3")
        FirebaseAnalyticsManager.Event("ad.dropped")
        FirebaseAnalytics.getInstance(activity).events.forEach { println("  firebase got ${it.name} ${it.params ?: ""}") }

        println("game: a push message arrives")
        activity.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity.application).nextStartedActivity
        println("  it starts ${started?.component?.className} (action ${started?.action})")
    }
}
