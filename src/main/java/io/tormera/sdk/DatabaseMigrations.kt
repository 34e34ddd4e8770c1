/*
 * Defines the Room schema migrations for the SDK database, from version 1 to version 10, and
 * exposes them as one array. Each step is an anonymous Migration whose migrate runs raw SQL on the
 * SupportSQLiteDatabase it is given. Room chains the steps whose version ranges connect the stored
 * version to the current one and runs them one after another. Most steps only add columns with
 * defaults. Steps 6→7, 7→8 and 9→10 rebuild a table: they create a _new table, copy the shared
 * columns, drop the old table and rename the new one. Each step's SQL assumes the schema left by
 * the step before it.
 */
package io.tormera.sdk

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Because this is a Kotlin object, the migrations are built once, on first access, and then
 * shared.
 */
object DatabaseMigrations {

    /**
     * Assigned once, at the end of init. A database stored at version v needs entries that chain
     * from v to the latest version with no gaps.
     */
    val migrations: Array<Migration>

    init {
        val migration1To2 = object : Migration(1, 2) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite accepts a NOT NULL column in ALTER TABLE ADD COLUMN only if it has a
                // non-null default, so every existing reward becomes 'REWARDED'.
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN adType TEXT NOT NULL DEFAULT 'REWARDED'")
            }
        }

        val migration2To3 = object : Migration(2, 3) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // The column is nullable with a NULL default, so existing rewards simply have no
                // install click source.
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN installClickSource TEXT DEFAULT NULL")
            }
        }

        // One step touches three tables: it adds two reward flags and an event priority, then
        // clears some stored advertising events.
        val migration3To4 = object : Migration(3, 4) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // Default 1 marks every reward that existed before this step as already tracked
                // for install opportunity. The next line marks their install click as not yet
                // tracked (0).
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN wasInstallOpportunityTracked INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN wasInstallClickTracked INTEGER NOT NULL DEFAULT 0")

                // Existing analytic events receive priority 'MEDIUM'; new rows that omit priority
                // get the same value.
                database.execSQL("ALTER TABLE StorableAnalyticEvent ADD COLUMN priority TEXT NOT NULL DEFAULT 'MEDIUM'")

                // Removes advertising events whose tracker value starts with one fixed URL prefix.
                // The trailing % in LIKE matches any rest of the string.
                database.execSQL("DELETE FROM StorableAdvertisingEvent WHERE tracker LIKE 'https://api.tracker-host.example/api/v1/trackers/%'")
            }
        }

        // Adds nullable in-app purchase columns. Each name is the inAppPurchase prefix joined
        // directly to a field name (for example, inAppPurchase plus productId gives
        // inAppPurchaseproductId), the naming used across StorableAdvertising.
        val migration4To5 = object : Migration(4, 5) {

            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseprice TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseiconUrl TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasetype TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasedescription TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseproductId TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasename TEXT DEFAULT NULL")
            }
        }

        // The price, offer token, price micros and currency code columns added here and in the
        // previous step are not carried into the table rebuilt in 6→7.
        val migration5To6 = object : Migration(5, 6) {

            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasestate TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseofferToken TEXT DEFAULT NULL")
                // Stored as INTEGER, unlike the other TEXT columns added in this step.
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasepriceMicros INTEGER DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasecurrencyCode TEXT DEFAULT NULL")
            }
        }

        // Rebuilds StorableAdvertising, because the ALTER TABLE used here only adds columns and
        // renames tables, so removing columns requires a copy. It then sets the purchase state and
        // resets the reward table.
        val migration6To7 = object : Migration(6, 7) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // The new layout leaves out inAppPurchaseprice, inAppPurchaseofferToken,
                // inAppPurchasepriceMicros and inAppPurchasecurrencyCode. It adds
                // inAppPurchaseoffers, inAppPurchaseerrorCode and inAppPurchaseerrorMessage.
                database.execSQL(
                    """
                        CREATE TABLE StorableAdvertising_new (
                            id TEXT PRIMARY KEY NOT NULL,
                            type TEXT NOT NULL,
                            contentType TEXT NOT NULL,
                            duration INTEGER NOT NULL,
                            campaignId TEXT,
                            isOutdated INTEGER NOT NULL,
                            sourcehigh TEXT,
                            sourcemid TEXT,
                            sourcelow TEXT,
                            trackerimpression TEXT,
                            trackerrewardClick TEXT,
                            trackerrewardImpression TEXT,
                            trackerskip TEXT,
                            trackeradReward TEXT,
                            trackervideoStart TEXT,
                            trackervideo1stQuartile TEXT,
                            trackervideoMidpoint TEXT,
                            trackervideo3rdQuartile TEXT,
                            trackervideoEnd TEXT,
                            configcpi REAL,
                            configaudioMuted INTEGER,
                            configskipcountdown INTEGER,
                            configskipdelay INTEGER,
                            configpromptplayback INTEGER,
                            configpromptdismiss INTEGER,
                            auctionbidCpi REAL,
                            auctionbidCpm INTEGER,
                            auctionplatform TEXT,
                            targetAppstoreId TEXT,
                            targetAppiconUrl TEXT,
                            targetAppstoreName TEXT,
                            inAppPurchaseproductId TEXT DEFAULT NULL,
                            inAppPurchasetype TEXT DEFAULT NULL,
                            inAppPurchaseiconUrl TEXT DEFAULT NULL,
                            inAppPurchasestate TEXT DEFAULT NULL,
                            inAppPurchasename TEXT DEFAULT NULL,
                            inAppPurchasedescription TEXT DEFAULT NULL,
                            inAppPurchaseoffers TEXT DEFAULT NULL,
                            inAppPurchaseerrorCode INTEGER DEFAULT NULL,
                            inAppPurchaseerrorMessage TEXT DEFAULT NULL,
                            assetisMissing INTEGER,
                            assetcontentPath TEXT,
                            assetassetPath TEXT)
                    """
                )
                // INSERT ... SELECT matches columns by position, so both lists keep the same
                // order. The three new purchase columns are not listed, so every copied row gets
                // NULL there. Any old column missing from the lists is lost when the old table is
                // dropped.
                database.execSQL(
                    """
                        INSERT INTO StorableAdvertising_new (
                            id,
                            type,
                            contentType,
                            duration,
                            campaignId,
                            isOutdated,
                            sourcehigh,
                            sourcemid,
                            sourcelow,
                            trackerimpression,
                            trackerrewardClick,
                            trackerrewardImpression,
                            trackerskip,
                            trackeradReward,
                            trackervideoStart,
                            trackervideo1stQuartile,
                            trackervideoMidpoint,
                            trackervideo3rdQuartile,
                            trackervideoEnd,
                            configcpi,
                            configaudioMuted,
                            configskipcountdown,
                            configskipdelay,
                            configpromptplayback,
                            configpromptdismiss,
                            auctionbidCpi,
                            auctionbidCpm,
                            auctionplatform,
                            targetAppstoreId,
                            targetAppiconUrl,
                            targetAppstoreName,
                            inAppPurchaseproductId,
                            inAppPurchasetype,
                            inAppPurchaseiconUrl,
                            inAppPurchasestate,
                            inAppPurchasename,
                            inAppPurchasedescription,
                            assetisMissing,
                            assetcontentPath,
                            assetassetPath
                        )
                        SELECT 
                            id,
                            type,
                            contentType,
                            duration,
                            campaignId,
                            isOutdated,
                            sourcehigh,
                            sourcemid,
                            sourcelow,
                            trackerimpression,
                            trackerrewardClick,
                            trackerrewardImpression,
                            trackerskip,
                            trackeradReward,
                            trackervideoStart,
                            trackervideo1stQuartile,
                            trackervideoMidpoint,
                            trackervideo3rdQuartile,
                            trackervideoEnd,
                            configcpi,
                            configaudioMuted,
                            configskipcountdown,
                            configskipdelay,
                            configpromptplayback,
                            configpromptdismiss,
                            auctionbidCpi,
                            auctionbidCpm,
                            auctionplatform,
                            targetAppstoreId,
                            targetAppiconUrl,
                            targetAppstoreName,
                            inAppPurchaseproductId,
                            inAppPurchasetype,
                            inAppPurchaseiconUrl,
                            inAppPurchasestate,
                            inAppPurchasename,
                            inAppPurchasedescription,
                            assetisMissing,
                            assetcontentPath,
                            assetassetPath
                        FROM StorableAdvertising
                    """
                )
                // The drop comes after the copy, so if the create or insert throws, migrate stops
                // before the old table is removed.
                database.execSQL("DROP TABLE StorableAdvertising")
                // Renaming restores the original name, so later steps can still address the table
                // as StorableAdvertising.
                database.execSQL("ALTER TABLE StorableAdvertising_new RENAME TO StorableAdvertising")

                // Every ad with a product id starts in state 'NOT_LOADED'; ads without one keep
                // NULL.
                database.execSQL("UPDATE StorableAdvertising SET inAppPurchasestate = 'NOT_LOADED' WHERE inAppPurchaseproductId IS NOT NULL")

                // All stored rewards are deleted before the two columns are added, so no existing
                // reward is carried into the new shape.
                database.execSQL("DELETE FROM StorableReward")
                // The default is the JSON text {"type":"automatic"}. SQLite rejects adding a NOT
                // NULL column without a non-null default, even to an empty table.
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN adFlowSource TEXT NOT NULL DEFAULT '{\"type\":\"automatic\"}'")
                // Declared NOT NULL with default 'NOT_NEEDED' here; the 7→8 rebuild makes this
                // column nullable and drops the default.
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN segmentControlState TEXT NOT NULL DEFAULT 'NOT_NEEDED'")
            }
        }

        // Rebuilds StorableReward with a fixed set of ten columns, no column defaults and a
        // nullable segmentControlState.
        val migration7To8 = object : Migration(7, 8) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // The NOT NULL columns here have no DEFAULT, so any later insert must supply
                // values for them. Copied rows keep the values they already had.
                database.execSQL(
                    """
                        CREATE TABLE StorableReward_new (
                            id TEXT PRIMARY KEY NOT NULL,
                            adType TEXT NOT NULL,
                            claimed INTEGER NOT NULL,
                            timestamp INTEGER NOT NULL,
                            adFlowSource TEXT NOT NULL,
                            segmentControlState TEXT,
                            installClickSource TEXT,
                            wasInstallOpportunityTracked INTEGER NOT NULL,
                            wasInstallClickTracked INTEGER NOT NULL,
                            advertising TEXT NOT NULL
                        )
                    """
                )
                // Columns are matched by position between the two lists. Any column of the old
                // table outside these ten is lost when the table is dropped below.
                database.execSQL(
                    """
                        INSERT INTO StorableReward_new (
                            id,
                            adType,
                            claimed,
                            timestamp,
                            adFlowSource,
                            segmentControlState,
                            installClickSource,
                            wasInstallOpportunityTracked,
                            wasInstallClickTracked,
                            advertising
                        )
                        SELECT 
                            id,
                            adType,
                            claimed,
                            timestamp,
                            adFlowSource,
                            segmentControlState,
                            installClickSource,
                            wasInstallOpportunityTracked,
                            wasInstallClickTracked,
                            advertising
                        FROM StorableReward
                    """
                )
                // Uses the same drop-then-rename order as 6→7, so later steps still find the table
                // as StorableReward.
                database.execSQL("DROP TABLE StorableReward")
                database.execSQL("ALTER TABLE StorableReward_new RENAME TO StorableReward")
            }
        }

        val migration8To9 = object : Migration(8, 9) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing ads get shouldSurface 0; the 9→10 rebuild keeps this column with the
                // same default.
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN shouldSurface INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Adds overlay and purchase columns, drops the advertising event table and keeps only
        // purchase ads. It then rebuilds StorableAdvertising without its tracker and target-app
        // columns and finally drops the reward table.
        val migration9To10 = object : Migration(9, 10) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // These ADD COLUMN statements must run before the rebuild. The INSERT ... SELECT
                // below reads these columns from the old table and would fail with "no such
                // column" without them. Their values are NULL for every existing row.
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN htmlOverlayUrl TEXT")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN htmlOverlayisMissing INTEGER")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN htmlOverlaycontentPath TEXT")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN htmlOverlayassetPath TEXT")

                // Five more nullable purchase columns; like the overlay columns, they must exist
                // before the copy below reads them.
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasewebShopUrl TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasegameProductId TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseexternalId TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseproductName TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseproductDescription TEXT DEFAULT NULL")

                // IF EXISTS keeps the step from failing when the table is already absent.
                database.execSQL("DROP TABLE IF EXISTS StorableAdvertisingEvent")

                // Runs before the copy, so the rebuilt table holds only ads that have a product
                // id. For example, of two rows with productId 'p1' and NULL, only the 'p1' row
                // survives.
                database.execSQL("DELETE FROM StorableAdvertising WHERE inAppPurchaseproductId IS NULL")

                // Compared with the previous layout, this drops every tracker* and targetApp*
                // column. It keeps shouldSurface, the offer and error columns, and the new overlay
                // and purchase columns.
                database.execSQL(
                    """
                    CREATE TABLE StorableAdvertising_new (
                        id TEXT PRIMARY KEY NOT NULL,
                        type TEXT NOT NULL,
                        contentType TEXT NOT NULL,
                        duration INTEGER NOT NULL,
                        campaignId TEXT,
                        isOutdated INTEGER NOT NULL,
                        shouldSurface INTEGER NOT NULL DEFAULT 0,
                        sourcehigh TEXT,
                        sourcemid TEXT,
                        sourcelow TEXT,
                        configcpi REAL,
                        configaudioMuted INTEGER,
                        configskipcountdown INTEGER,
                        configskipdelay INTEGER,
                        configpromptplayback INTEGER,
                        configpromptdismiss INTEGER,
                        auctionbidCpi REAL,
                        auctionbidCpm INTEGER,
                        auctionplatform TEXT,
                        inAppPurchaseproductId TEXT DEFAULT NULL,
                        inAppPurchasetype TEXT DEFAULT NULL,
                        inAppPurchaseiconUrl TEXT DEFAULT NULL,
                        inAppPurchasestate TEXT DEFAULT NULL,
                        inAppPurchasename TEXT DEFAULT NULL,
                        inAppPurchasedescription TEXT DEFAULT NULL,
                        inAppPurchaseoffers TEXT DEFAULT NULL,
                        inAppPurchaseerrorCode INTEGER DEFAULT NULL,
                        inAppPurchaseerrorMessage TEXT DEFAULT NULL,
                        inAppPurchasewebShopUrl TEXT DEFAULT NULL,
                        inAppPurchasegameProductId TEXT DEFAULT NULL,
                        inAppPurchaseexternalId TEXT DEFAULT NULL,
                        inAppPurchaseproductName TEXT DEFAULT NULL,
                        inAppPurchaseproductDescription TEXT DEFAULT NULL,
                        assetisMissing INTEGER,
                        assetcontentPath TEXT,
                        assetassetPath TEXT,
                        htmlOverlayUrl TEXT,
                        htmlOverlayisMissing INTEGER,
                        htmlOverlaycontentPath TEXT,
                        htmlOverlayassetPath TEXT)
                """
                )
                // Both lists name the same 40 columns in the same order. SQLite would not reject
                // most swapped entries, so a misaligned list would silently copy values into the
                // wrong columns.
                database.execSQL(
                    """
                    INSERT INTO StorableAdvertising_new (
                        id,
                        type,
                        contentType,
                        duration,
                        campaignId,
                        isOutdated,
                        shouldSurface,
                        sourcehigh,
                        sourcemid,
                        sourcelow,
                        configcpi,
                        configaudioMuted,
                        configskipcountdown,
                        configskipdelay,
                        configpromptplayback,
                        configpromptdismiss,
                        auctionbidCpi,
                        auctionbidCpm,
                        auctionplatform,
                        inAppPurchaseproductId,
                        inAppPurchasetype,
                        inAppPurchaseiconUrl,
                        inAppPurchasestate,
                        inAppPurchasename,
                        inAppPurchasedescription,
                        inAppPurchaseoffers,
                        inAppPurchaseerrorCode,
                        inAppPurchaseerrorMessage,
                        inAppPurchasewebShopUrl,
                        inAppPurchasegameProductId,
                        inAppPurchaseexternalId,
                        inAppPurchaseproductName,
                        inAppPurchaseproductDescription,
                        assetisMissing,
                        assetcontentPath,
                        assetassetPath,
                        htmlOverlayUrl,
                        htmlOverlayisMissing,
                        htmlOverlaycontentPath,
                        htmlOverlayassetPath
                    )
                    SELECT
                        id,
                        type,
                        contentType,
                        duration,
                        campaignId,
                        isOutdated,
                        shouldSurface,
                        sourcehigh,
                        sourcemid,
                        sourcelow,
                        configcpi,
                        configaudioMuted,
                        configskipcountdown,
                        configskipdelay,
                        configpromptplayback,
                        configpromptdismiss,
                        auctionbidCpi,
                        auctionbidCpm,
                        auctionplatform,
                        inAppPurchaseproductId,
                        inAppPurchasetype,
                        inAppPurchaseiconUrl,
                        inAppPurchasestate,
                        inAppPurchasename,
                        inAppPurchasedescription,
                        inAppPurchaseoffers,
                        inAppPurchaseerrorCode,
                        inAppPurchaseerrorMessage,
                        inAppPurchasewebShopUrl,
                        inAppPurchasegameProductId,
                        inAppPurchaseexternalId,
                        inAppPurchaseproductName,
                        inAppPurchaseproductDescription,
                        assetisMissing,
                        assetcontentPath,
                        assetassetPath,
                        htmlOverlayUrl,
                        htmlOverlayisMissing,
                        htmlOverlaycontentPath,
                        htmlOverlayassetPath
                    FROM StorableAdvertising
                """
                )
                // The old table is dropped only after the copy, then the new table is renamed back
                // to StorableAdvertising.
                database.execSQL("DROP TABLE StorableAdvertising")
                database.execSQL("ALTER TABLE StorableAdvertising_new RENAME TO StorableAdvertising")

                // After this step the database has no StorableReward table; IF EXISTS avoids a
                // failure when it is already gone.
                database.execSQL("DROP TABLE IF EXISTS StorableReward")
            }
        }

        // Room looks migrations up by their start and end versions, not by array position. A
        // database at version 3 therefore runs 3→4 through 9→10 in order. A new step needs both a
        // Migration above and an entry here.
        migrations = arrayOf(
            migration1To2,
            migration2To3,
            migration3To4,
            migration4To5,
            migration5To6,
            migration6To7,
            migration7To8,
            migration8To9,
            migration9To10,
        )
    }
}
