/*
 * Exposes the system wall clock as a function value for timestamps.
 */
package io.tormera.sdk

internal val currentTimeMillis: () -> Long = System::currentTimeMillis
