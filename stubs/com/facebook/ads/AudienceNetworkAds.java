// Stand-in for Audience Network's initializer (the SDK is not served by the registries here): the one member
// that the app calls, which has nothing to start here.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
