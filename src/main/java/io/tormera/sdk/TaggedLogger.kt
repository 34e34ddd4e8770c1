/*
 * Implements Logger with only a fixed tag; every other member comes from Logger.
 */
package io.tormera.sdk

class TaggedLogger(override val logTag: String) : Logger
