/*
 * Fetches the advertising ID and limit-ad-tracking flag through Google Play services and reports
 * the outcome to a callback on the main thread. run() blocks inside AdvertisingIdClient, so it has
 * to run off the main thread, and it posts each result through a Handler on the main Looper. A
 * null ID, an I/O error or an unavailable or repairable Play services state leads to onError.
 * Otherwise onAdInfoReceived gets the ID together with the opt-out flag.
 */
package com.elnezo.cuebiqsdk.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elnezo.cuebiqsdk.ElnezoSDKImpl;
import com.elnezo.cuebiqsdk.model.listener.GoogleAIDCallback;
import com.elnezo.cuebiqsdk.model.wrapper.GoogleAIDInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class GoogleAIDTask implements Runnable {

    private Context context;
    GoogleAIDCallback callback;

    public GoogleAIDTask(Context context, GoogleAIDCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {

            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
            final String id = adInfo.getId();
            final boolean isOptOut = adInfo.isLimitAdTrackingEnabled();

            // A null ID is reported as the error text "NULL", and the method returns without
            // building a GoogleAIDInfo.
            if (id == null) {
                ElnezoSDKImpl.log("GoogleTask -> GoogleAID: NULL isOptOut: "+ isOptOut);

                if (callback != null)
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The callback field is checked again here because the posted Runnable
                            // reads it later on the main thread, not at posting time.
                            if (callback != null)
                                callback.onError("NULL");
                        }
                    });

                return;
            }

            final GoogleAIDInfo gai = new GoogleAIDInfo(id, isOptOut);

            if (callback != null)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onAdInfoReceived(gai);
                    }
                });

            ElnezoSDKImpl.log("GoogleTask -> GoogleAID: "+ id + " isOptOut: "+ isOptOut);
        } catch (final IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();

            if (callback != null)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onError(e.toString());
                    }
                });
        }
    }
}
