/*
 * Keeps callbacks in a concurrent map and calls each of them for every dispatched event. Each
 * callback can be removed through the subscription returned when it is registered.
 */
package io.tormera.sdk

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

open class ObserverRegistry<T>(private val logger: Logger) {

    class Subscription(val block: () -> Unit)

    private val observers = ConcurrentHashMap<String, (T) -> Unit>()

    fun register(block: (T) -> Unit): Subscription {

        /**
         * A fresh random key per call means registering the same lambda twice yields two entries,
         * each removed separately.
         */
        val identifier = UUID.randomUUID().toString()

        logger.javaClass
        "register - identifier = ${identifier}"

        this.observers[identifier] = block

        return Subscription {

            logger.javaClass

            this.observers.remove(identifier)
        }
    }

    fun dispatch(event: T) {

        // Iterating the concurrent map's values tolerates observers being added or removed
        // mid-dispatch, in no guaranteed order.
        for (block in this.observers.values) {
            block(event)
        }
    }
}
