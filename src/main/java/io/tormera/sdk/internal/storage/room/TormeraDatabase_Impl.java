/*
 * Implements a Room database over two tables, StorableAdvertising and StorableAnalyticEvent.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops and validates both tables
 * at schema version 10 and forwards lifecycle events to the registered callbacks.
 * createInvalidationTracker watches the same two tables. clearAllTables empties both in one
 * transaction and then compacts the file. Each DAO getter builds its DAO on the first call and
 * caches it in a volatile field. When a column changes, the CREATE statements, the validation maps
 * and the identity hash must all change together.
 */
package io.tormera.sdk.internal.storage.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.tormera.sdk.AdvertisingStorage;
import io.tormera.sdk.AnalyticEventDao;
import io.tormera.sdk.AnalyticEventDaoImpl;
import io.tormera.sdk.StorableAdvertisingDaoImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TormeraDatabase_Impl extends TormeraDatabase {
  // Cached advertising DAO, null until advertisingDao first runs. It is volatile so that a caller
  // skipping the lock still sees a fully built instance once the field is non-null.
  public volatile AdvertisingStorage _advertisingDao;

  // Cached analytics DAO, filled lazily by analyticDao under the same rule.
  public volatile AnalyticEventDao _analyticDao;

  @Override
  @NonNull
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    // The delegate carries schema version 10, which RoomOpenHelper compares with the version
    // stored in the file to choose between create, migrate and destructive recreate. The first
    // trailing string is the same hash that createAllTables writes into room_master_table, so a
    // schema change must update both together.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Creates the 40-column ad table keyed by id. Columns without NOT NULL may hold nulls, and
        // each column must match its entry in onValidateSchema exactly. IF NOT EXISTS keeps a
        // rerun on an existing file from failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableAdvertising` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `contentType` TEXT NOT NULL, `duration` INTEGER NOT NULL, `campaignId` TEXT, `isOutdated` INTEGER NOT NULL, `shouldSurface` INTEGER NOT NULL, `htmlOverlayUrl` TEXT, `sourcehigh` TEXT, `sourcemid` TEXT, `sourcelow` TEXT, `configcpi` REAL, `configaudioMuted` INTEGER, `configskipcountdown` INTEGER, `configskipdelay` INTEGER, `configpromptplayback` INTEGER, `configpromptdismiss` INTEGER, `auctionbidCpi` REAL, `auctionbidCpm` INTEGER, `auctionplatform` TEXT, `inAppPurchaseproductId` TEXT, `inAppPurchasetype` TEXT, `inAppPurchaseiconUrl` TEXT, `inAppPurchasestate` TEXT, `inAppPurchasename` TEXT, `inAppPurchasedescription` TEXT, `inAppPurchaseoffers` TEXT, `inAppPurchaseerrorCode` INTEGER, `inAppPurchaseerrorMessage` TEXT, `inAppPurchasewebShopUrl` TEXT, `inAppPurchasegameProductId` TEXT, `inAppPurchaseexternalId` TEXT, `inAppPurchaseproductName` TEXT, `inAppPurchaseproductDescription` TEXT, `assetisMissing` INTEGER, `assetcontentPath` TEXT, `assetassetPath` TEXT, `htmlOverlayisMissing` INTEGER, `htmlOverlaycontentPath` TEXT, `htmlOverlayassetPath` TEXT, PRIMARY KEY(`id`))");
        // The analytics events table has 7 columns, all NOT NULL, and is keyed by id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableAnalyticEvent` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `cookieId` TEXT NOT NULL, `payload` TEXT NOT NULL, `priority` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table holds a single row, id 42, whose identity_hash Room checks on later
        // opens. INSERT OR REPLACE overwrites that row instead of adding a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f8375dbfbb70da49e8ed1b838f1a118b')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops only the two entity tables and leaves room_master_table in place. During a
        // destructive migration Room calls createAllTables afterwards, which replaces that row.
        db.execSQL("DROP TABLE IF EXISTS `StorableAdvertising`");
        db.execSQL("DROP TABLE IF EXISTS `StorableAnalyticEvent`");
        // A local copy of mCallbacks is null-checked once and then looped over, so each callback
        // learns that its data was destroyed.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a brand-new file, so callbacks here see both tables
        // already present.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The open connection is stored before invalidation tracking is set up and before user
        // callbacks run. Anything they trigger through this database therefore finds it open.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any FTS content-sync triggers before the migration steps run. Neither table
        // declared here is full-text.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // No post-migration work is needed, because no triggers or views are declared to rebuild.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Builds the expected ad-table schema by hand. Each Column gives the name, type affinity,
        // not-null flag, primary-key position (1 for id, 0 for the rest), default value and
        // origin. The map is sized for the 40 columns, and no foreign keys or indices are
        // expected.
        final HashMap<String, TableInfo.Column> _columnsStorableAdvertising = new HashMap<String, TableInfo.Column>(40);
        _columnsStorableAdvertising.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("contentType", new TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("campaignId", new TableInfo.Column("campaignId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("isOutdated", new TableInfo.Column("isOutdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("shouldSurface", new TableInfo.Column("shouldSurface", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("htmlOverlayUrl", new TableInfo.Column("htmlOverlayUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("sourcehigh", new TableInfo.Column("sourcehigh", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("sourcemid", new TableInfo.Column("sourcemid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("sourcelow", new TableInfo.Column("sourcelow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configcpi", new TableInfo.Column("configcpi", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configaudioMuted", new TableInfo.Column("configaudioMuted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configskipcountdown", new TableInfo.Column("configskipcountdown", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configskipdelay", new TableInfo.Column("configskipdelay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configpromptplayback", new TableInfo.Column("configpromptplayback", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configpromptdismiss", new TableInfo.Column("configpromptdismiss", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("auctionbidCpi", new TableInfo.Column("auctionbidCpi", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("auctionbidCpm", new TableInfo.Column("auctionbidCpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("auctionplatform", new TableInfo.Column("auctionplatform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseproductId", new TableInfo.Column("inAppPurchaseproductId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasetype", new TableInfo.Column("inAppPurchasetype", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseiconUrl", new TableInfo.Column("inAppPurchaseiconUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasestate", new TableInfo.Column("inAppPurchasestate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasename", new TableInfo.Column("inAppPurchasename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasedescription", new TableInfo.Column("inAppPurchasedescription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseoffers", new TableInfo.Column("inAppPurchaseoffers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseerrorCode", new TableInfo.Column("inAppPurchaseerrorCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseerrorMessage", new TableInfo.Column("inAppPurchaseerrorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasewebShopUrl", new TableInfo.Column("inAppPurchasewebShopUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchasegameProductId", new TableInfo.Column("inAppPurchasegameProductId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseexternalId", new TableInfo.Column("inAppPurchaseexternalId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseproductName", new TableInfo.Column("inAppPurchaseproductName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("inAppPurchaseproductDescription", new TableInfo.Column("inAppPurchaseproductDescription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("assetisMissing", new TableInfo.Column("assetisMissing", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("assetcontentPath", new TableInfo.Column("assetcontentPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("assetassetPath", new TableInfo.Column("assetassetPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("htmlOverlayisMissing", new TableInfo.Column("htmlOverlayisMissing", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("htmlOverlaycontentPath", new TableInfo.Column("htmlOverlaycontentPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("htmlOverlayassetPath", new TableInfo.Column("htmlOverlayassetPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorableAdvertising = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorableAdvertising = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorableAdvertising = new TableInfo("StorableAdvertising", _columnsStorableAdvertising, _foreignKeysStorableAdvertising, _indicesStorableAdvertising);
        // Reads the table as it exists in the file. TableInfo equality compares columns, foreign
        // keys and indices, so a missing, extra or retyped column, or a changed null rule, fails
        // here.
        final TableInfo _existingStorableAdvertising = TableInfo.read(db, "StorableAdvertising");
        if (!_infoStorableAdvertising.equals(_existingStorableAdvertising)) {
          // Returning invalid stops validation early, so the analytics table is not checked. Room
          // then throws, reporting this Expected/Found text.
          return new RoomOpenHelper.ValidationResult(false, "StorableAdvertising(io.tormera.sdk.internal.storage.database.StorableAdvertising).\n"
                  + " Expected:\n" + _infoStorableAdvertising + "\n"
                  + " Found:\n" + _existingStorableAdvertising);
        }
        // Same check for the analytics table: seven columns, with every not-null flag true to
        // match the NOT NULL clauses in its CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsStorableAnalyticEvent = new HashMap<String, TableInfo.Column>(7);
        _columnsStorableAnalyticEvent.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("cookieId", new TableInfo.Column("cookieId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("priority", new TableInfo.Column("priority", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorableAnalyticEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorableAnalyticEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorableAnalyticEvent = new TableInfo("StorableAnalyticEvent", _columnsStorableAnalyticEvent, _foreignKeysStorableAnalyticEvent, _indicesStorableAnalyticEvent);
        final TableInfo _existingStorableAnalyticEvent = TableInfo.read(db, "StorableAnalyticEvent");
        if (!_infoStorableAnalyticEvent.equals(_existingStorableAnalyticEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "StorableAnalyticEvent(io.tormera.sdk.internal.storage.database.StorableAnalyticEvent).\n"
                  + " Expected:\n" + _infoStorableAnalyticEvent + "\n"
                  + " Found:\n" + _existingStorableAnalyticEvent);
        }
        // Reached only when both tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f8375dbfbb70da49e8ed1b838f1a118b", "c8fa303e10a7b530efa336d7bcfd39ef");
    // Builds the file helper with the configured context and file name and routes lifecycle events
    // to _openCallback. The factory from the configuration decides which SQLite implementation is
    // used.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so only direct writes to the two named tables
    // mark them invalidated and notify observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "StorableAdvertising","StorableAnalyticEvent");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the configuration allows main-thread queries,
    // because deleting rows and vacuuming block on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction. setTransactionSuccessful is reached only if both
      // succeed, so a failure rolls back and leaves both tables as they were.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `StorableAdvertising`");
      _db.execSQL("DELETE FROM `StorableAnalyticEvent`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even on failure. A full WAL checkpoint then copies logged pages into
      // the main file. VACUUM, which SQLite rejects inside a transaction, runs only when no outer
      // transaction is still open, and shrinks the file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Neither DAO needs a type converter, so each maps to an empty list.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AdvertisingStorage.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AnalyticEventDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are required, so a new empty set is returned on each call.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist, so upgrades depend on migrations supplied when the database is
    // built. Arrays.asList over an empty array yields a fixed-size list that rejects additions.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public AdvertisingStorage advertisingDao() {
    // Double-checked locking: once the DAO exists, the volatile read skips the lock. On the first
    // call, the recheck under the lock makes concurrent callers share one
    // StorableAdvertisingDaoImpl instead of each building its own.
    if (this._advertisingDao != null) {
      return this._advertisingDao;
    } else {
      synchronized(this) {
        if(this._advertisingDao == null) {
          this._advertisingDao = new StorableAdvertisingDaoImpl(this);
        }
        return this._advertisingDao;
      }
    }
  }

  @Override
  public AnalyticEventDao analyticDao() {
    // Same pattern for the analytics DAO. Both getters lock on this database, so the first
    // creations of the two DAOs never run at the same time.
    if (this._analyticDao != null) {
      return this._analyticDao;
    } else {
      synchronized(this) {
        if(this._analyticDao == null) {
          this._analyticDao = new AnalyticEventDaoImpl(this);
        }
        return this._analyticDao;
      }
    }
  }
}
