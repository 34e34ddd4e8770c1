/*
 * The two outcomes a connection attempt can report: connected or failed.
 */
package io.tormera.sdk;

public enum ConnectionStatus {
    ON_CONNECTED,
    ON_CONNECTION_FAILED;
}
