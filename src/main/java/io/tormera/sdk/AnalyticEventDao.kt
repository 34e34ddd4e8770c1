package io.tormera.sdk

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent

/**
 * The analytics events table (AnalyticEventDaoImpl). The ObserverHub calls map onto it: insertAsync
 * inserts, flush deletes all, notifyTables deletes the given ids.
 */
abstract class AnalyticEventDao : ObserverHub<StorableAnalyticEvent>() {
    abstract suspend fun insert(vararg items: Any)

    abstract suspend fun update(vararg items: Any): Int

    abstract suspend fun deleteAll()

    abstract suspend fun deleteByIds(ids: List<String>)

    abstract suspend fun getAll(): List<StorableAnalyticEvent>

    override suspend fun flush() = deleteAll()

    override suspend fun insertAsync(vararg v: StorableAnalyticEvent) = insert(*v)

    override suspend fun notifyTables(chunk: List<String>) = deleteByIds(chunk)

    /**
     * Calls changed after each write of events of the given type, until the holder's block runs.
     */
    fun onChange(type: Class<StorableAnalyticEvent>, changed: () -> Unit): ChangeSubscription {
        val key = java.util.UUID.randomUUID().toString()
        observers[key] = Observer(type, changed)
        return ChangeSubscription { observers.remove(key) }
    }
}
