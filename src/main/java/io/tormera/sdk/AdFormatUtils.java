/*
 * Turns an ad format code into the name of its rendering API or format, and answers differently
 * for an unknown code: one method returns text, the other throws.
 */
package io.tormera.sdk;

// Format codes: 1 is a video ad, 2 is an HTML ad.
public final class AdFormatUtils {
    
    public static final String getApiName(int style) {
        if (style == 1) {
            return "VAST";
        } else {
            if (style == 2) {
                return "MRAID";
            } else {
                // Any code other than 1 or 2 returns the four-letter text "null", not a null
                // reference.
                return "null";
            }
        }
    }
    
    public static final String getFormatName(int testStyle) {
        if (testStyle == 1) {
            return "video";
        } else {
            if (testStyle == 2) {
                return "html";
            } else {
                // Throwing a null reference raises a NullPointerException for any code other than
                // 1 or 2.
                throw null;
            }
        }
    }
}
