package io.tormera.sdk

import android.util.Log

/**
 * The SDK's logger: every message goes to the Android log under the implementation's logTag.
 */
interface Logger {
    val logTag: String

    fun v(vararg message: Any?) { Log.v(logTag, message.joinToString(" ")) }

    fun d(vararg message: Any?) { Log.d(logTag, message.joinToString(" ")) }

    fun d(message: String, throwable: Throwable?) { Log.d(logTag, message, throwable) }

    fun d(message: () -> String) = d(message())

    fun i(vararg message: Any?) { Log.i(logTag, message.joinToString(" ")) }

    fun w(vararg message: Any?) { Log.w(logTag, message.joinToString(" ")) }

    fun e(vararg message: Any?) { Log.e(logTag, message.joinToString(" ")) }

    fun f(vararg message: Any?) { Log.wtf(logTag, message.joinToString(" ")) }

    fun log(message: String) = d(message)

    fun info(message: () -> String) = i(message())

    fun debug(message: String = "") = d(message)

    fun debug(message: () -> String) = d(message())

    fun error(message: String) = e(message)

    fun error(message: () -> String) = e(message())
}

/**
 * The tag and status that the SDK's untagged log lines go under.
 */
internal fun getDefaultLoggerTag(): String = "Tormera"

internal fun getDefaultLoggerStatus(): String = "Sdk"
