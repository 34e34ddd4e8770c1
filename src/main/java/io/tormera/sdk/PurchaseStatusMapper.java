/*
 * Builds a lookup from each purchase status's ordinal to a small case number, so a switch can
 * branch on an int instead of on the enum itself.
 */
package io.tormera.sdk;

// Switch table for TormeraPurchaseStatus, indexed by ordinal.
public final class PurchaseStatusMapper {
    public static final int[] $SwitchMap$io$tormera$sdk$TormeraPurchaseStatus;

    static {
        // The array is sized to every constant; any status not assigned below keeps 0, which a
        // switch on this table treats as its default case.
        int[] mapping = new int[TormeraPurchaseStatus.values().length];
        mapping[TormeraPurchaseStatus.PURCHASED.ordinal()] = 1;
        mapping[TormeraPurchaseStatus.PENDING.ordinal()] = 2;
        mapping[TormeraPurchaseStatus.UNSPECIFIED.ordinal()] = 3;
        mapping[TormeraPurchaseStatus.UNKNOWN.ordinal()] = 4;
        $SwitchMap$io$tormera$sdk$TormeraPurchaseStatus = mapping;
    }
}
