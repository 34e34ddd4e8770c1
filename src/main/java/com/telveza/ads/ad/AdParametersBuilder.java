/*
 * Builds an AdParameters with the activity's package name and a placement, which defaults to
 * default, plus an optional step.
 */
package com.telveza.ads.ad;

import android.app.Activity;

public class AdParametersBuilder {

    private final AdParameters adParameters = new AdParameters();

    public static AdParametersBuilder createTypicalBuilder(Activity activity) {
        return createTypicalBuilder(activity, "default");
    }

    public static AdParametersBuilder createTypicalBuilder(Activity activity, String placement) {
        AdParametersBuilder builder = new AdParametersBuilder();
        builder.adParameters.appPackage = activity.getPackageName();
        builder.adParameters.placement = placement;
        return builder;
    }

    public AdParametersBuilder setStep(int step) {
        adParameters.step = step;
        return this;
    }

    /**
     * Returns the builder's own instance rather than a copy, so a later setStep on the same
     * builder changes an object already handed out.
     */
    public AdParameters build() {
        return adParameters;
    }
}
