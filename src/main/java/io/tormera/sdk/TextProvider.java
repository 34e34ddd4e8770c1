/*
 * Declares a source that supplies a string each time provideText is called.
 */
package io.tormera.sdk;

public interface TextProvider {
    String provideText();
}
