/*
 * Ties a reward identifier to the ad it belongs to.
 */
package io.tormera.sdk

internal data class Reward(val id: String, val advertising: Ad)
