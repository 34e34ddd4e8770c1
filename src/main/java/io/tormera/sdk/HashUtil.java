/*
 * Mixes a string's hash with two integers into a single int.
 */
package io.tormera.sdk;

public final class HashUtil {
    public static int combineHash(String value, int multiplier, int prime) {
        // For "a", whose hashCode is 97, with multiplier 1 and prime 31, the result is (97 + 1) *
        // 31 = 3038; large values wrap around on int overflow.
        return (value.hashCode() + multiplier) * prime;
    }
}
