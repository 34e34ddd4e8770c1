/*
 * Where traffic comes from: the network or the app.
 */
package io.tormera.sdk;

public enum TrafficSource {
    NETWORK,
    APP;
}
