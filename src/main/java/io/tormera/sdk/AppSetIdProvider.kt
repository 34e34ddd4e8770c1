/*
 * Asks the AppSet client for the app set ID at construction and stores it when the asynchronous
 * request succeeds.
 */
package io.tormera.sdk

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo

class AppSetIdProvider(context: Context) {

    /**
     * Stays null until success, and after non-developer scopes.
     */
    var appSetId: String? = null
        private set

    init {
        AppSet.getClient(context).appSetIdInfo.addOnSuccessListener { info ->
            onAppSetIdInfo(info)
        }
    }

    private fun onAppSetIdInfo(info: AppSetIdInfo) {
        // Only IDs with developer scope are kept
        if (info.scope == AppSetIdInfo.SCOPE_DEVELOPER) {
            appSetId = info.id
        }
    }
}
