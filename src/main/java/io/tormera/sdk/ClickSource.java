/*
 * Lists the sources of an ad click, each paired with a fixed integer code.
 */
package io.tormera.sdk;

public enum ClickSource {
    ENDSCREEN(1),
    OVERLAY(2),
    FULLSCREEN_CTA_ENDSCREEN(3),
    FULLSCREEN_CTA_VIDEO(4),
    CTA_BANNER(5),
    FULLSCREEN_CTA_BANNER(6),
    /**
     * Codes run 1 to 6 and then jump to 10, so the codes cannot be read as ordinal positions.
     */
    AUTO(10);

    public final int code;

    ClickSource(int code) {
        this.code = code;
    }
}
