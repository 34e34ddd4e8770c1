/*
 * Applies a view configuration to a Compose UI node and returns a skippable updater for the node's
 * modifiers, running steps that would otherwise sit inline in a layout call.
 */
package io.tormera.sdk;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.ViewConfiguration;

public final class ComposeUpdater {
    public static SkippableUpdater applyUpdater(ComposeUiNode.Companion factory, Composer skipPlaceholderComposer, ViewConfiguration configuration, Composer skipToGroupEndComposer, Composer instantiateComposer) {
        // Stores the configuration through the factory's setter on the first composer, so the node
        // picks up changed values on recomposition.
        Updater.set_impl_2(skipPlaceholderComposer, configuration, factory.getSetViewConfiguration());
        // Turns on node reuse for the group that follows, on a composer that may be a different
        // one from the others.
        skipToGroupEndComposer.enableReusing();
        // Wraps the third composer as a boxed SkippableUpdater, the value-class form that Java
        // callers need.
        return SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(instantiateComposer));
    }
}
