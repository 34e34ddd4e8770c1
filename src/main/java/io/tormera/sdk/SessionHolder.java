package io.tormera.sdk;

/**
 * Getter and setter pair for the current UserContext session.
 */
public interface SessionHolder extends Holder {
    void setSession(UserContext session);

    UserContext getSession();
}
