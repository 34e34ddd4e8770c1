/*
 * Builds a remembered Compose Box measure policy and opens a replaceable group on the same
 * composer.
 */
package io.tormera.sdk;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public final class BoxMeasure {
    public static MeasurePolicy createBoxPolicy(Alignment.Companion alignments, boolean z, Composer composer, int i, int i2) {
        // The alignment is always the companion's top-start value, whatever the caller has in
        // mind; z and i are passed straight through.
        MeasurePolicy rememberBoxMeasurePolicy = BoxKt.rememberBoxMeasurePolicy(alignments.getTopStart(), z, composer, i);
        // A group opened here must be closed later by the caller, or the composer's group nesting
        // is left unbalanced.
        composer.startReplaceableGroup(i2);
        return rememberBoxMeasurePolicy;
    }
}
