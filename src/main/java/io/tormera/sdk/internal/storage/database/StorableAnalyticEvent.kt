package io.tormera.sdk.internal.storage.database

import io.tormera.sdk.Priority

/**
 * One row of the StorableAnalyticEvent table (see TormeraDatabase_Impl): an analytics event kept
 * until it is uploaded.
 */
class StorableAnalyticEvent(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val timestamp: Long,
    @JvmField val sessionId: String,
    @JvmField val cookieId: String,
    @JvmField val payload: String,
    @JvmField val priority: Priority,
)
