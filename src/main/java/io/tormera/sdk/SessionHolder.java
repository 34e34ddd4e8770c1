/*
 * Extends KeyValueStore with a setter and getter for a UserContext session.
 */
package io.tormera.sdk;

public interface SessionHolder extends KeyValueStore {
    void setSession(UserContext session);

    UserContext getSession();
}
