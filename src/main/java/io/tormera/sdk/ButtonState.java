/*
 * States a button can be in: idle, or pressed while online.
 */
package io.tormera.sdk;

public enum ButtonState {
    IDLE,
    ONLINE_PRESSED;
}
