/*
 * Appends a value and a separator to a builder and returns its full content.
 */
package io.tormera.sdk;

public final class StringBuilderUtil {
    public static String appendAndGet(StringBuilder stringBuilder, String value,
            char separator) {
        // Changes the builder in place; with builder "x", value "y" and separator ',' it returns
        // "xy," and the builder now holds "xy,".
        return stringBuilder.append(value).append(separator).toString();
    }
}
