/*
 * Gson-mapped wrapper for one optional value under the JSON key "global"; equality, hash and text
 * depend only on that value, and null hashes to 0.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

class ConfigTypesDto<T>(
  @SerializedName("global")
  val global: T?,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ConfigTypesDto<*>) return false
    if (this.global != other.global) return false
    return true
  }

  override fun hashCode(): Int {
    return global?.hashCode() ?: 0
  }

  override fun toString(): String {
    return "ConfigTypesDTO(global=$global)"
  }
}
