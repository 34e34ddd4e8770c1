/*
 * Names four points in video playback, start and each quarter up to the third, each tied to the
 * tracking event reported when playback reaches it.
 */
package io.tormera.sdk;

public enum VideoProgressEvent {
    START(TrackingEventType.START),
    FIRST_QUARTILE(TrackingEventType.FIRST_QUARTILE),
    MIDPOINT(TrackingEventType.MIDPOINT),
    THIRD_QUARTILE(TrackingEventType.THIRD_QUARTILE);
    
    /**
     * The tracking event type to report when playback reaches this point.
     */
    public final io.tormera.sdk.TrackingEventType trackingEvent;
    
    VideoProgressEvent(io.tormera.sdk.TrackingEventType trackingEvent) {
        this.trackingEvent = trackingEvent;
    }
}
