/*
 * Wraps an Android Context so it travels as one object.
 */
package io.tormera.sdk

import android.content.Context

class ContextHolder(val context: Context)
