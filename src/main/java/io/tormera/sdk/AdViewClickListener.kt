package io.tormera.sdk

import android.app.Activity

/** Listener for ad view click events */
interface AdViewClickListener {

    /**
     * Called when ad view was clicked.
     *
     * @param activity Context of the activity where ad view was clicked
     * @param action The action type clicked in the ad view
     * @param clickSource The ad view type
     */
    fun onAdViewClicked(activity: Activity?, action: AdAction, clickSource: ClickSource)
}
