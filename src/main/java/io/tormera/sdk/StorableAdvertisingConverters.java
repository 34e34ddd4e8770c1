/*
 * Empty final class that declares no fields or methods.
 */
package io.tormera.sdk;

public final class StorableAdvertisingConverters {
}
