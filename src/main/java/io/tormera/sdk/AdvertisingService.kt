package io.tormera.sdk

/**
 * The stored ads (AdvertisingRepository): kept in the database and in memory.
 */
interface AdvertisingService : SdkComponent {
    suspend fun store(ads: List<Ad>)

    suspend fun deleteAll(ids: List<Ad>)

    suspend fun loadAll()

    fun clear()

    fun getCached(): List<Ad>

    fun getActive(): List<Ad>

    fun getInactive(): List<Ad>
}
