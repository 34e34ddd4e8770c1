/*
 * Robolectric tests of the game's shell around the Unity player: the launcher activity's content
 * and its active state across pause and resume, the two push broadcasts that start the game's
 * activity, and the two analytics managers forwarding events. Facebook events are seen through the
 * SDK's debug log lines that ShadowLog captures, and Firebase events through the instance's events
 * list.
 */
package ocean.nomad.survival.simulator

import android.content.Intent
import android.os.Looper
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.unity3d.player.UnityPlayer
import ocean.nomad.survival.simulator.analytics.FacebookAnalyticsManager
import ocean.nomad.survival.simulator.analytics.FirebaseAnalyticsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdk.MyApplication

@RunWith(RobolectricTestRunner::class)
class GameShellTest {

    @Test
    fun launcherShowsTheGameAndIsActiveWhileResumed() {
        val controller = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        val activity = controller.get()
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)
        assertTrue(content!!.getChildAt(0) is GamePlayer)
        assertSame(activity, UnityPlayer.currentActivity)
        // isActive follows the activity's resumed state: it turns false on pause and true again on
        // resume.
        assertTrue(activity.isActive)
        controller.pause()
        assertFalse(activity.isActive)
        controller.resume()
        assertTrue(activity.isActive)
    }

    @Test
    fun eitherPushBringsTheGameToTheFront() {
        val app = RuntimeEnvironment.getApplication()
        // Each action is checked on its own; reading nextStartedActivity consumes the start, so
        // the next pass sees only its own activity.
        for (action in listOf("com.google.android.c2dm.intent.RECEIVE", "ocean.nomad.survival.simulator.SILENT_PUSH")) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedActivity
            // The first argument names the action, so a failure shows which push went wrong.
            assertEquals(action, MyApplication.getActivityClass().name, started.component!!.className)
            assertEquals(MyApplication.getActivityName(), started.action)
            // Compared by equality, so any extra flag fails the test.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, started.flags)
        }
    }

    @Test
    fun eventsReachBothLoggersAfterInitializeExceptDottedNames() {
        val app = RuntimeEnvironment.getApplication()
        StartGame.startProviders()
        // With debug output and APP_EVENTS logging on, the Facebook SDK writes "Created app event"
        // log lines, which facebookEvents reads.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        val firebase = FirebaseAnalytics.getInstance(app)
        fun facebookEvents() = ShadowLog.getLogs().filter { it.msg.startsWith("Created app event") }.map { it.msg }

        // Sent before Initialize: neither manager keeps these, so they never appear among the
        // events counted below.
        FacebookAnalyticsManager.Event("before_init")
        FirebaseAnalyticsManager.Event("before_init", "1")
        assertTrue(facebookEvents().isEmpty())
        assertTrue(firebase.events.isEmpty())

        FacebookAnalyticsManager.Initialize(app)
        FirebaseAnalyticsManager.Initialize(app)
        FacebookAnalyticsManager.Event("level_started")
        FacebookAnalyticsManager.Event("level_completed", "3")
        // Names with a dot are dropped by both managers: six calls yield two Facebook and two
        // Firebase events.
        FacebookAnalyticsManager.Event("ad.dropped", "1")
        FirebaseAnalyticsManager.Event("level_started")
        FirebaseAnalyticsManager.Event("level_completed", "3")
        FirebaseAnalyticsManager.Event("ad.dropped")

        val facebook = facebookEvents()
        assertEquals(2, facebook.size)
        assertTrue(facebook[0].contains("\"_eventName\":\"level_started\""))
        assertTrue(facebook[1].contains("\"_eventName\":\"level_completed\"") && facebook[1].contains("\"level_completed\":\"3\""))
        assertEquals(listOf("level_started", "level_completed"), firebase.events.map { it.name })
        // An event without a value sends no params; with one, the value goes under ITEM_NAME.
        assertNull(firebase.events[0].params)
        assertEquals("3", firebase.events[1].params.getString(FirebaseAnalytics.Param.ITEM_NAME))
    }
}
