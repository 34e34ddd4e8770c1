/*
 * Whether the device is currently online or offline.
 */
package io.tormera.sdk;

public enum NetworkState {
    ONLINE,
    OFFLINE;
}
