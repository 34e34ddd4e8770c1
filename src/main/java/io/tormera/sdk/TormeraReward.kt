/*
 * Identifies a reward by id, with equality and hashing based on that id.
 */
package io.tormera.sdk

data class TormeraReward(val id: String)
