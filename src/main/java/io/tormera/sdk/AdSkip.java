/*
 * Immutable pair of ints, countdown and delay, whose equality and hash both use the two fields.
 */
package io.tormera.sdk;

public final class AdSkip {
    public final int countdown;
    public final int delay;

    public AdSkip(int countdown, int delay) {
        this.countdown = countdown;
        this.delay = delay;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AdSkip)) {
            return false;
        }
        AdSkip o = (AdSkip) other;
        if (this.countdown != o.countdown) {
            return false;
        }
        return this.delay == o.delay;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so countdown 5 and delay 3 hash to 5*31+3 =
        // 158. Large values wrap on int overflow.
        int result = Integer.hashCode(this.countdown);
        return (result * 31) + Integer.hashCode(this.delay);
    }

    @Override
    public String toString() {
        return "StorableAdSkip(countdown=" + this.countdown + ", delay=" + this.delay + ')';
    }
}
