/*
 * Recursively copies maps, collections and object arrays into plain LinkedHashMap and ArrayList
 * structures and passes every other value through unchanged.
 */
package io.tormera.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class JsonConverter {
    public static final Object normalize(Object value) {
        if (value instanceof Map) {
            Set<Map.Entry<Object, Object>> entries = ((Map<Object, Object>) value).entrySet();
            // Capacity comes from the entry count through Kotlin's map sizing, but is never below
            // 16, so small maps still start at 16 buckets.
            Map<Object, Object> result = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10)), 16));

            for (Map.Entry<Object, Object> entry : entries) {
                Object mapKey = entry.getKey();
                Object mapValue = entry.getValue();

                // Only values are normalized; keys are kept as they are. A LinkedHashMap keeps the
                // source's iteration order.
                result.put(mapKey, mapValue == null ? null : normalize(mapValue));
            }
            return result;
        } else if (value instanceof Collection<?>) {
            List<Object> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault((Iterable<?>) value, 10));
            Iterator<?> it = ((Iterable<?>) value).iterator();

            while (it.hasNext()) {
                Object element = it.next();
                // Null elements stay null in the same position, so the list has the same length as
                // the input.
                Object normalized = element == null ? null : normalize(element);
                result.add(normalized);
            }
            return result;
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            List<Object> result = new ArrayList<>(array.length);

            for (Object element : array) {
                Object normalized = element == null ? null : normalize(element);
                result.add(normalized);
            }
            return result;
        } else {
            // Strings, numbers and other leaf values are returned as the same object, not copied.
            return value;
        }
    }
}
