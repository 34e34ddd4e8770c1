/*
 * Measures wall-clock time since startTimeMillis, which callers set directly.
 */
package io.tormera.sdk;

public final class ElapsedTimer {
    public long startTimeMillis;

    public final long getElapsedMillis() {
        // A start time of zero counts as never started, so a reading before the field is set
        // throws IllegalStateException.
        if (startTimeMillis == 0L) {
            throw new IllegalStateException("Not started yet");
        }
        return System.currentTimeMillis() - startTimeMillis;
    }
}
