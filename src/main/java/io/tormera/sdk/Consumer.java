/*
 * A single-method callback that receives one value and returns nothing.
 */
package io.tormera.sdk;

public interface Consumer<T> {
    void accept(T t);
}
