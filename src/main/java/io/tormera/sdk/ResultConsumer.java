/*
 * A Consumer narrowed to Manifest results, with accept redeclared for that type.
 */
package io.tormera.sdk;

public interface ResultConsumer extends Consumer<Manifest> {
    void accept(Manifest result);
}
