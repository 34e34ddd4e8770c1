package io.tormera.sdk

/**
 * Why a response could not be used.
 */
enum class ErrorCode {
    INPUT_DATA_NULL_OR_ZERO_LENGTH,
    DATA_SERIALIZATION_FAILED;

    fun description(): String = toDisplayName(name)
}

/**
 * An enum constant's name as words: INPUT_DATA_NULL_OR_ZERO_LENGTH gives "Input data null or zero length".
 */
internal fun toDisplayName(name: String): String =
    name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
