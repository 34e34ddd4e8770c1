/*
 * Holds an image's source string together with the outcome of loading it, compared and printed by
 * value.
 */
package io.tormera.sdk

public class LocalImage(
    public val source: String,
    public val result: Result<Any?>,
) {
    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalImage) return false
        if (source != other.source) return false
        // Equality and hashing both use source and result, so two images are equal only when both
        // of these match.
        if (result != other.result) return false
        return (true)
    }

    override fun hashCode(): Int {
        val hash: Int = 31 * 0 + source.hashCode()
        return 31 * hash + result.hashCode()
    }

    override fun toString(): String = buildString {
        this.append("LocalImage").append("(")
        this.append("source=").append(source)
        this.append(", ")
        // The result prints through its own toString, so a success and a failure give different
        // text.
        this.append("result=").append(result.toString())
        this.append(")")
    }
}
