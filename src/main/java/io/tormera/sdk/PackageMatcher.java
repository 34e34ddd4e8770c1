/*
 * Declares checks of a string against a single pattern or against a list of them.
 */
package io.tormera.sdk;

import java.util.List;

public interface PackageMatcher {
    boolean matchesAny(String str, List<String> list);

    boolean matchesPattern(String str, String str2);
}
