/*
 * Supplies the Google Play advertising ID as text. It returns an empty string when the ID is null
 * or when the lookup throws any exception.
 */
package io.tormera.sdk

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

class AdvertisingIdProvider(private val context: Context) : TextProvider {

    override fun provideText(): String {
        return try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            adInfo.id.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

}
