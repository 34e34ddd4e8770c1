package io.tormera.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

/**
 * Covers preparing and showing ads by AdType2, plus suspend-style calls that fetch and delete
 * AnalyticsEvent records.
 */
public interface AdHandler extends Closeable, SdkComponent {

    void initialize(Context context);

    void prepare(AdType2 adType);

    void prepareWithOptions(AdType2 adType, AdFlowParams options, Map<String, ? extends Object> adIds);

    void show(
            AnalyticEventMeta meta,
            TormeraAdBase ad,
            NetworkState networkState,
            AdFormat adFormat
    );

    void showWithOptions(
            AnalyticEventMeta meta,
            AdType2 adType,
            NetworkState networkState,
            Map<String, ? extends Object> adIds
    );

    void showAd(
            AnalyticEventMeta scope,
            AdType2 adType,
            Advertising factory,
            String adIdentifier,
            AdFlowParams adIds,
            SegmentControlState networkState,
            NetworkState adState,
            AdFormat adFormat,
            Map<String, ? extends Object> tormeraAd,
            Overlay overlay,
            EventTimestamps renderConfig
    );

    void release();

    /**
     * Kotlin suspend shape: the answer comes through the continuation, or directly as the return
     * value when no suspension happens.
     */
    public Object fetchItems(Continuation<? super List<AnalyticsEvent>> continuation);
    public Object removeByIds(List<String> list, Continuation<? super kotlin.Unit> continuation);
    public java.lang.Object clearAll(Continuation<? super kotlin.Unit> continuation);

    // Static helpers that pass null for the arguments a caller leaves out, chosen by the bit mask.
    final class DefaultImpls {
        public static void show$default(AdHandler handler, AnalyticEventMeta meta, TormeraAdBase ad,
                NetworkState networkState, AdFormat adFormat, int mask, Object marker) {
            handler.show(meta, ad, null, null);
        }

        public static void showAd$default(AdHandler handler, AnalyticEventMeta meta, AdType2 adType,
                Advertising advertising, String adIdentifier, AdFlowParams params, SegmentControlState segmentState,
                NetworkState networkState, AdFormat adFormat, Map extras, Overlay overlay,
                EventTimestamps timestamps, int mask, Object marker) {
            // Bit i of mask stands for argument i after handler, counting from 0: meta is 0x1,
            // networkState 0x40, timestamps 0x400. A set bit passes null; the first six arguments
            // ignore the mask.
            handler.showAd(meta, adType, advertising, adIdentifier, params, segmentState,
                    (mask & 0x40) != 0 ? null : networkState, (mask & 0x80) != 0 ? null : adFormat,
                    (mask & 0x100) != 0 ? null : extras, (mask & 0x200) != 0 ? null : overlay,
                    (mask & 0x400) != 0 ? null : timestamps);
        }

        public static void showWithOptions$default(AdHandler handler, AnalyticEventMeta meta, AdType2 adType,
                NetworkState networkState, Map adIds, int mask, Object marker) {
            // Bit 2 stands for adType and bit 8 for adIds, the second and fourth arguments.
            handler.showWithOptions(meta, (mask & 2) != 0 ? null : adType, null, (mask & 8) != 0 ? null : adIds);
        }
    }

}
