/*
 * Records a key as an identifier in the purchase manager's cache when run.
 */
package io.tormera.sdk

internal class PersistJob(private val store: InAppPurchaseManager, val key: String){
    suspend fun run(){
        store.cache.addIdentifier(key);
    }
}
