/*
 * Immutable pair of booleans, playback and dismiss, whose equality and hash both use the two
 * fields.
 */
package io.tormera.sdk;

public final class AdPrompt {
    public final boolean playback;
    public final boolean dismiss;

    public AdPrompt(boolean playback, boolean dismiss) {
        this.playback = playback;
        this.dismiss = dismiss;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AdPrompt)) {
            return false;
        }
        AdPrompt o = (AdPrompt) other;
        if (this.playback != o.playback) {
            return false;
        }
        return this.dismiss == o.dismiss;
    }

    @Override
    public int hashCode() {
        // Each boolean counts as 1 or 0, so hashes run from 0 to 32. For example, playback true
        // and dismiss false gives 1*31+0 = 31.
        int result = this.playback ? 1 : 0;
        return (result * 31) + (this.dismiss ? 1 : 0);
    }

    @Override
    public String toString() {
        return "StorableAdPrompt(playback=" + this.playback + ", dismiss=" + this.dismiss + ')';
    }
}
