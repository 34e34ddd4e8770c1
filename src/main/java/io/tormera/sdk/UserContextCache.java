/*
 * Supplies the current UserContext through the generic Provider contract.
 */
package io.tormera.sdk;

public interface UserContextCache extends io.tormera.sdk.Provider<UserContext> {}
