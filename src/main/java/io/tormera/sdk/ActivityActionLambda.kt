/*
 * Wraps an (Activity, ShowResult) action as a result callback, reading the pending show's activity
 * only when invoked.
 */
package io.tormera.sdk

import android.app.Activity

internal class ActivityActionLambda(
    private val action: (Activity, ShowResult) -> Unit,
    private val activityHolder: AdShowController.PendingShow,
) : (ShowResult) -> Unit {

    override fun invoke(result: ShowResult) = action(activityHolder.activity, result)
}
