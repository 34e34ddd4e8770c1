package io.tormera.sdk.internal.storage.room

import androidx.room.RoomDatabase
import io.tormera.sdk.AdvertisingStorage
import io.tormera.sdk.AnalyticEventDao

/**
 * The SDK's Room database (schema in TormeraDatabase_Impl, migrations in DatabaseMigrations).
 */
abstract class TormeraDatabase : RoomDatabase() {
    abstract fun advertisingDao(): AdvertisingStorage

    abstract fun analyticDao(): AnalyticEventDao
}
