package io.tormera.sdk

import android.app.Activity
import android.content.Intent

/**
 * An ad's screen opens without an animation of its own, over the activity that shows it.
 */
internal object IntentConfigurator {
    fun configure(intent: Intent, activity: Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
    }
}
