/*
 * Supplies the Room database implementation for the single `adContent` table. createOpenHelper
 * wires a RoomOpenHelper delegate that creates, drops, validates and opens schema version 2, then
 * hands it as the callback to the configured SQLite helper factory. onOpen stores the database and
 * starts the invalidation tracker, which createInvalidationTracker sets up to watch `adContent`.
 * The DAO is built lazily in adDao with double-checked locking on a volatile field, and
 * clearAllTables empties the table inside a transaction before checkpointing and vacuuming.
 */
package com.obleza.adutils.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("ALL")
public final class AdRoomUtils_Impl extends AdRoomUtils {

  public AdRoomUtils_Impl() {
  }

  /**
   * Written only under the lock in adDao; volatile so a thread reading it outside the lock sees a
   * fully built instance.
   */
  public volatile dao.AdDao adDaoInstance;

  @NonNull
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 2 is the schema version RoomOpenHelper compares with the stored database version to
    // choose between creating, migrating or simply opening; the two strings after the delegate are
    // the expected identity hash and the legacy hash.
    final RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column types and nullability here must match onValidateSchema exactly: only adInfo may
        // be null, and adId is the primary key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `adContent` (`adId` INTEGER NOT NULL, `adType` INTEGER NOT NULL, `adRule` INTEGER NOT NULL, `countDown` INTEGER NOT NULL, `interval` INTEGER NOT NULL, `adInfo` TEXT, `plan` INTEGER NOT NULL, PRIMARY KEY(`adId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash that RoomOpenHelper compares against the constructor's
        // hash on each open; the two must stay identical or opening fails.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1a0d1cd03b4999dc46f45f8931d2e705')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used for destructive migration: the table is dropped, then each registered callback is
        // told so it can react to the lost data.
        db.execSQL("DROP TABLE IF EXISTS `adContent`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Assigned first so the database is available to the tracker setup and to every callback
        // that runs after it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Clears full-text-search sync triggers before any migration step runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected description of adContent: seven columns, each with its type, not-null flag,
        // primary-key position (1 for adId, 0 for the rest), no default value and entity origin.
        final HashMap<String, TableInfo.Column> _columnsAdContent = new HashMap<String, TableInfo.Column>(7);
        _columnsAdContent.put("adId", new TableInfo.Column("adId", "INTEGER", true, 1, null, 1));
        _columnsAdContent.put("adType", new TableInfo.Column("adType", "INTEGER", true, 0, null, 1));
        _columnsAdContent.put("adRule", new TableInfo.Column("adRule", "INTEGER", true, 0, null, 1));
        _columnsAdContent.put("countDown", new TableInfo.Column("countDown", "INTEGER", true, 0, null, 1));
        _columnsAdContent.put("interval", new TableInfo.Column("interval", "INTEGER", true, 0, null, 1));
        _columnsAdContent.put("adInfo", new TableInfo.Column("adInfo", "TEXT", false, 0, null, 1));
        _columnsAdContent.put("plan", new TableInfo.Column("plan", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdContent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdContent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdContent = new TableInfo("adContent", _columnsAdContent, _foreignKeysAdContent, _indicesAdContent);
        final TableInfo _existingAdContent = TableInfo.read(db, "adContent");
        // Any difference from what TableInfo.read finds in the file, such as adInfo having become
        // NOT NULL, returns an invalid result whose message shows both descriptions, which
        // RoomOpenHelper turns into an error.
        if (!_infoAdContent.equals(_existingAdContent)) {
          return new RoomOpenHelper.ValidationResult(false, "adContent(model.AdInfo2).\n"
                  + " Expected:\n" + _infoAdContent + "\n"
                  + " Found:\n" + _existingAdContent);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1a0d1cd03b4999dc46f45f8931d2e705", "75a1882830e87ca822ac35e44d6c93e7");
    // The RoomOpenHelper is installed as the SQLite callback so its create, upgrade and open hooks
    // run whenever the factory's helper opens the named database file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openHelper).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow or view tables are mapped, so observers are notified only about changes to
    // adContent.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "adContent");
  }

  @Override
  public void clearAllTables() {
    // Clearing does disk work and waits on a transaction, so the base class rejects calls made on
    // the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `adContent`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends so deleted pages are checkpointed out of the write-ahead
      // log; VACUUM is skipped while the connection is still inside an outer transaction, because
      // SQLite refuses VACUUM there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converters its implementation requires, so the base class can check that
    // each one was supplied.
    _typeConvertersMap.put(dao.AdDao.class, dao.AdDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations exist, so both this set and the list returned below are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public dao.AdDao adDao() {
    // Fast path without locking; the second null check inside the lock stops two threads from each
    // building a DAO.
    if (adDaoInstance != null) {
      return adDaoInstance;
    } else {
      synchronized(this) {
        if(adDaoInstance == null) {
          adDaoInstance = new dao.AdDao_Impl(this);
        }
        return adDaoInstance;
      }
    }
  }
}
