package io.tormera.sdk;

import java.util.List;

/**
 * Supplies a list of MediationRevenue entries and also emits MediationEvent events.
 */
public interface PlaybackEventSource extends io.tormera.sdk.Provider<List<? extends MediationRevenue>>,
        EventSource<MediationEvent> {}
