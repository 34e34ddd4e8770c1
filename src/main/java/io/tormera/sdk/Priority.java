/*
 * Pairs each priority level with a fixed number held in value.
 */
package io.tormera.sdk;

public enum Priority {
    HIGHEST(1),
    MEDIUM(5),
    LOWEST(10),
    IGNORE(99);
    
    public final int value;

    Priority(int i) {
        this.value = i;
    }

}
