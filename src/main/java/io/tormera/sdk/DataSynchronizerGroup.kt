package io.tormera.sdk

/**
 * Forwards each callback to every synchronizer in list order. An empty list makes every callback a
 * no-op, and an exception from one synchronizer skips the rest.
 */
internal class DataSynchronizerGroup(val synchronizers: List<AdCallbacks>) : AdCallbacks {
    override fun onShow() {
        synchronizers.forEach { it.onShow() }
    }

    override fun onClick() {
        synchronizers.forEach { it.onClick() }
    }

    override fun onClose() {
        synchronizers.forEach { it.onClose() }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataSynchronizerGroup) return false

        if (synchronizers != other.synchronizers) return false

        return true
    }

    override fun hashCode(): Int {
        return synchronizers.hashCode()
    }

    override fun toString(): String {
        return "DataSynchronizerGroup(synchronizers=$synchronizers)"
    }
}
