/*
 * Value type holding installer package names and an integer package source.
 */
package io.tormera.sdk

data class InstallSourceInfo(
    val installingPackageName: String,
    val initiatingPackageName: String?,
    val packageSource: Int,
)
