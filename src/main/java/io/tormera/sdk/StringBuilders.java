package io.tormera.sdk;

public final class StringBuilders {
    // Helper function to create and initialize StringBuilder with initial str
    public static StringBuilder newStringBuilder(String str) {
        // A null str appends the text "null", as StringBuilder.append does.
        return new StringBuilder().append(str);
    }
}
