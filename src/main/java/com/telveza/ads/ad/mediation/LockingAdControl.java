/*
 * An AdControl that stores its parameters and keeps a lock deadline in uptime milliseconds. lock
 * blocks with no end, unlockReload opens the lock once ttl has passed, and isLocked compares the
 * clock with that deadline.
 */
package com.telveza.ads.ad.mediation;

import android.app.Activity;
import android.os.SystemClock;

import com.telveza.ads.SDKManager;
import com.telveza.ads.ad.AdParameters;

/**
 * An AdControl whose reload is locked from a request until its options' TTL has passed.
 */
public abstract class LockingAdControl extends AdControl {

    /**
     * The starting value of 0 leaves a new control unlocked.
     */
    private long lockedUntil = 0;

    protected LockingAdControl(SDKManager.AdListener adListener, Activity context, AdParameters adParameters) {
        super(adListener, context);
        this.adParameters = adParameters;
    }

    @Override
    protected void lock() {
        lockedUntil = Long.MAX_VALUE;
    }

    @Override
    protected void unlockReload(long ttl) {
        // With ttl 0, which AdOptions gives when the answer has none, the control is unlocked at
        // once. A ttl of 30000 keeps it locked for 30 seconds of uptime.
        lockedUntil = SystemClock.uptimeMillis() + ttl;
    }

    @Override
    protected boolean isLocked() {
        return SystemClock.uptimeMillis() < lockedUntil;
    }
}
