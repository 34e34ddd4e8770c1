/*
 * Passes each release, start and stop call to every member, in list order; if one member throws,
 * the members after it are skipped. Equality and hash follow the list's contents.
 */
package io.tormera.sdk

internal class DataSynchronizerGroup(val synchronizers: List<DataSynchronizer>) : DataSynchronizer {
    override fun release() {
        synchronizers.forEach { it.release() }
    }

    override fun start() {
        synchronizers.forEach { it.start() }
    }

    override fun stop() {
        synchronizers.forEach { it.stop() }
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
