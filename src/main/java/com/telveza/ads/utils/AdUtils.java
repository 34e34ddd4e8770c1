package com.telveza.ads.utils;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ocean.nomad.survival.simulator.R;

public class AdUtils {

    /** The creative as a whole page: a bare fragment goes into a page without margins that fits the screen. */
    public static String prepareHtml(String adData) {
        if (adData.trim().toLowerCase().startsWith("<html") || adData.trim().toLowerCase().startsWith("<!doctype")) return adData;
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;padding:0}</style></head><body>" + adData + "</body></html>";
    }

    /** The close button of a full-screen ad, in the top right corner (top left when onLeft). */
    public static ImageButton createCloseButton(Activity activity, boolean onLeft) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(R.drawable.telveza_close);
        button.setContentDescription(activity.getString(R.string.telveza_close));
        int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
        button.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.TOP | (onLeft ? Gravity.LEFT : Gravity.RIGHT)));
        return button;
    }
}
