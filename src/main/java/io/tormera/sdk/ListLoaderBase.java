/*
 * Abstract base joining ObserverHub with ListLoader that adds no members.
 */
package io.tormera.sdk;

public abstract class ListLoaderBase<T> extends ObserverHub<T> implements ListLoader<T> {
}
