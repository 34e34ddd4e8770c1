package io.tormera.sdk

import java.util.Locale

/**
 * Locale.ROOT keeps the result the same on every device locale, for example with the Turkish
 * dotless i.
 */
internal fun String.toLowerCaseRoot(): String = lowercase(Locale.ROOT)

/**
 * An existing DataSyncException passes through unchanged. Anything else becomes INTERNAL_ERROR and
 * keeps its message.
 */
internal fun Throwable.toSdkException(): DataSyncException =
    this as? DataSyncException ?: DataSyncException(DataSyncException.ErrorType.INTERNAL_ERROR, message)

internal fun Throwable.toInitError(): InitError =
    this as? InitError ?: InitError(InitError.Type.INTERNAL_ERROR, message)

internal fun Throwable.toShowError(): ShowError =
    this as? ShowError ?: ShowError(ShowError.Type.INTERNAL_ERROR, message)
