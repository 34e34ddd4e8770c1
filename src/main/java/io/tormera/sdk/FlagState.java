/*
 * Holds two volatile flags: active starts true and pending starts false.
 */
package io.tormera.sdk;

public final class FlagState {
    public volatile boolean active = true;
    public volatile boolean pending = false;

}
