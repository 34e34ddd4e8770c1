/*
 * Serves as a base for stores that write values and then notify observers held in a concurrent
 * map. Subclasses supply insertion, flushing and per-table notification. dispatchAsync inserts a
 * copy of the values, then calls each observer whose class matches any value's runtime class.
 */
package io.tormera.sdk

import android.database.sqlite.SQLiteFullException
import java.util.concurrent.ConcurrentHashMap

abstract class ObserverHub<T : Any> {

    val observers = ConcurrentHashMap<String, Observer<T>>()

    abstract suspend fun flush()

    abstract suspend fun insertAsync(vararg v: T)

    abstract suspend fun notifyTables(chunk: List<String>)

    suspend fun dispatchAsync(vararg values: T) {
        try {
            // A full database drops the values silently, but notification still runs.
            insertAsync(*values.copyOf())
        } catch (e: SQLiteFullException) {
            // database is full: the values are dropped, observers are still notified.
        }

        notifyObservers(values)
    }

    fun notifyObservers(values: Array<out T>) {
        if (values.isEmpty()) return

        observers.values.forEach { l ->
            if (values.any {
                    // Matching is by simple name only, so same-named classes from different
                    // packages both match.
                    l.type.simpleName == it::class.simpleName
                }
            ) {
                l.handler()
            }
        }
    }

    suspend fun notifyInChunks(tableNames: List<String>) {
        // Batches hold at most 500 names, so 1200 names make calls of 500, 500 and 200.
        tableNames.chunked(500).forEach {
            notifyTables(it)
        }
    }

    class Observer<T>(val type: Class<T>, val handler: () -> Unit) {
        override fun toString(): String {
            return "Observer(type=$type, handler=$handler)"
        }

        /**
         * Two observers are equal only when both type and handler compare equal; hashCode combines
         * the same two fields.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Observer<*>) return false

            if (type != other.type) return false
            if (handler != other.handler) return false

            return true
        }

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + handler.hashCode()
            return result
        }
    }
}
