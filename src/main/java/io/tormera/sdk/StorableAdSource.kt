/*
 * Holds three string variants named high, med and low. Two instances are equal when all three
 * fields are equal.
 */
package io.tormera.sdk

class StorableAdSource(@JvmField val high: String, @JvmField val med: String, @JvmField val low: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return when (other) {
            !is StorableAdSource -> false
            else -> when {
                high != other.high -> false
                med != other.med -> false
                low != other.low -> false
                else -> true
            }
        }
    }

    /**
     * Combines the fields in order with multiplier 31, which agrees with equals comparing each
     * field in its own position.
     */
    override fun hashCode() = (high.hashCode() * 31 + med.hashCode()) * 31 + low.hashCode()

    override fun toString() = "StorableAdSource(high=$high, med=$med, low=$low)"
}
