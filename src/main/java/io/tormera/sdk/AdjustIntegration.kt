/*
 * Restores a previously cached adjustId from storage when constructed and can check at runtime
 * whether a class is on the classpath. That class name is stored Base64-encoded. The lookup keeps
 * no state and can be called any time after construction.
 */
package io.tormera.sdk

import android.content.Context
import android.util.Base64

import java.nio.charset.Charset

import kotlinx.coroutines.CoroutineDispatcher

internal class AdjustIntegration(
    private val context: Context,
    private val storage: Storage,
    private val logger: Logger,
    val ioDispatcher: CoroutineDispatcher
) {
    /**
     * Decoded as UTF-8 text before the class lookup.
     */
    private val encodedClassName = "Y29tLmFkanVzdC5zZGsuQWRqdXN0"
    private val encodedValue = "QWRqdXN0SW9BY3Rpdml0eVN0YXRl"

    var adjustId : String? = null
        private set

    init {
        // Stays null when nothing is stored under ADJUST_STORAGE_KEY; when a value is found, it is
        // logged before being assigned.
        adjustId = storage.getValue<AdjustStore>(StorageKey.ADJUST_STORAGE_KEY)?.let {
            logger.d(
                getDefaultLoggerTag(),
                getDefaultLoggerStatus(),
                "Cached ID = ${it.adjustId}"
            )
            it.adjustId
        }
    }

    /**
     * Checks whether the class named by the Base64-encoded [encodedClassName] can be loaded.
     *
     * @return true if the class was found, false otherwise.
     */
    fun isEncodedClassPresent() : Boolean {
        var className: String? = null
        // Any decoding failure is swallowed and leaves className null, so the method returns false
        // instead of throwing.
        try {
            className =
                String(
                    Base64.decode(encodedClassName, Base64.DEFAULT), Charset.forName("UTF-8")
                )
        } catch (ignored: Exception) {
        }
        if (className == null) {
            return false
        } else {
            try {
                // Only ClassNotFoundException is caught, so any other error raised while loading
                // the class reaches the caller.
                Class.forName(className)
                return true
            } catch (ignored: ClassNotFoundException) {
                return false
            }
        }
    }
}
