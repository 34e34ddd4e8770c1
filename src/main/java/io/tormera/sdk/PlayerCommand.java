package io.tormera.sdk;

/**
 * Commands delivered to listeners registered through FullscreenBehaviour.addListener.
 */
public enum PlayerCommand {
    SKIP_TO_COMPLETION,
    PAUSE_AD;
}
