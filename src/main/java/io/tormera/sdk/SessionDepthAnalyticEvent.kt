/*
 * An analytics event that holds a name and a payload map, with value equality and a readable
 * string form.
 */
package io.tormera.sdk

public class SessionDepthAnalyticEvent(
    public val name: String,
    public val payload: Map<String, Any?>,
) {
    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionDepthAnalyticEvent) return false
        if (name != other.name) return false
        // Map equality compares entries and ignores order, so payloads built in a different
        // insertion order still compare equal.
        if (payload != other.payload) return false
        return (true)
    }

    override fun hashCode(): Int {
        var hash = 31 * 0 + name.hashCode()
        // Hashes the same two fields that equals compares, so equal events always get the same
        // hash.
        hash = 31 * hash + payload.hashCode()
        return hash
    }

    override fun toString(): String = buildString {
        this.append("SessionDepthAnalyticEvent").append("(")
        this.append("name=").append(name)
        this.append(", ")
        this.append("payload=").append(payload)
        this.append(")")
    }
}
