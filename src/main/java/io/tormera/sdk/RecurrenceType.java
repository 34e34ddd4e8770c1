/*
 * Maps each recurrence kind to a fixed integer code from 1 to 3.
 */
package io.tormera.sdk;

public enum RecurrenceType {
    INFINITE_RECURRING(1),
    FINITE_RECURRING(2),
    NON_RECURRING(3);

    public final int code;

    RecurrenceType(int code) {
        this.code = code;
    }

}
