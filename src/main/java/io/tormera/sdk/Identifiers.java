/*
 * Holds two volatile strings, token and name, both null until assigned.
 */
package io.tormera.sdk;

public final class Identifiers {
    public volatile String token;
    public volatile String name;

}
