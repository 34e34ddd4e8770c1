/*
 * Fires each pixel address as a background GET through ServerApi.fire. The call returns at once,
 * and failures are only logged.
 */
package com.telveza.ads.utils;

import android.app.Activity;

import com.telveza.ads.net.ServerApi;

import java.util.List;

public class PixelLoader {

    public static void loadPixels(List<String> pixels, Activity activity) {
        for (String pixel : pixels) ServerApi.fire(pixel);
    }
}
