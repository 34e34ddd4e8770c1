/*
 * A Consumer fixed to Manifest values, with no members of its own.
 */
package io.tormera.sdk;

public interface ManifestConsumer extends Consumer<Manifest> {
}
