/*
 * Pairs an ad with its compose host options, which may be null.
 */
package io.tormera.sdk

internal class AdBundle(val ad: Ad, val options: AdComposeHost?)
