/*
 * The three kinds of placement: primary, secondary and monetization.
 */
package io.tormera.sdk;

public enum PlacementType {
    PRIMARY,
    SECONDARY,
    MONETIZATION;
}
