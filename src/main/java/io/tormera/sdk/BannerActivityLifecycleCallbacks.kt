/*
 * Ties banner rolling to one activity, matched by its hashCode. Resume marks the roller active and
 * restarts rolling that a pause stopped. Pause stops rolling that is running. Destroy removes that
 * activity's banners and unregisters the listener.
 */
package io.tormera.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class BannerActivityLifecycleCallbacks(private val activityTracker: BannerAdRoller, private val activityHash: Int) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        if (activity.hashCode() == activityHash) {
            activityTracker.slotId = activityHash
            activityTracker.active = true
            // The ready flag is cleared before restarting, so the next resume does not start
            // rolling a second time.
            if (activityTracker.isReady()) {
                activityTracker.ready = false
                activityTracker.startRolling()
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity.hashCode() == activityHash) {
            activityTracker.active = false
            // Ready is set only when rolling was running, so a later resume restarts only what
            // this pause stopped.
            if (activityTracker.running.get()) {
                activityTracker.ready = true
                activityTracker.stopRolling()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        if (activity.hashCode() == activityHash) {
            // Destroys the banners of this activity and keeps the others
            val result = mutableListOf<BannerSlot>()
            // Banners whose id equals the activity hash have their views destroyed. All the others
            // are kept in their original order.
            activityTracker.banners.map {
                if (it.slotId == activityHash) {
                    it.adView.destroy()
                } else {
                    result.add(it)
                }
            }
            activityTracker.banners = result
            activityTracker.slotIds.remove(activityHash)

            // Unregistering after destroy means this listener gets no callbacks from a later
            // activity that has the same hash.
            activity.application.unregisterActivityLifecycleCallbacks(this)
        }
    }
}
