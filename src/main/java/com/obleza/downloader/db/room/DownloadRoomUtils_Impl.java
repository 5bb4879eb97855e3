/*
 * Room database implementation backing DownloadDao with a single table, DownloadEntity, at schema
 * version 1. createOpenHelper creates the table and records an identity hash on first open, then
 * checks on later opens that the on-disk columns still match the expected schema. downloadDao
 * creates the DAO lazily and shares it between threads. clearAllTables empties the table and then
 * compacts the file.
 */
package com.obleza.downloader.db.room;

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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DownloadRoomUtils_Impl extends DownloadRoomUtils {
    /**
     * volatile so that a thread on the unlocked path in downloadDao sees a fully constructed DAO
     * published by another thread.
     */
    private volatile DownloadDao _downloadDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The Delegate's argument is the schema version. The first hash passed at the end of this
        // call must equal the one createAllTables stores in room_master_table, because
        // RoomOpenHelper compares them when opening and refuses to open on a mismatch.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // url is the primary key and every NOT NULL column here must agree with the
                // notNull flags in onValidateSchema, or validation fails on the next open.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DownloadEntity` (`url` TEXT NOT NULL, `videoName` TEXT NOT NULL, `coverUrl` TEXT, `videoId` INTEGER NOT NULL, `state` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `percent` REAL NOT NULL, `sourceId` INTEGER NOT NULL, `category` INTEGER NOT NULL, `retryTime` INTEGER NOT NULL, `watchTime` INTEGER NOT NULL, `contentLength` INTEGER NOT NULL, `filePath` TEXT, `errorMsg` TEXT, `fromUrl` TEXT, `episodeName` TEXT, `coverFilePath` TEXT, `m3u8` TEXT, `header` TEXT, `fileDirPath` TEXT, PRIMARY KEY(`url`))");
                // INSERT OR REPLACE on a fixed id keeps exactly one hash row, even if this runs
                // again.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a4436e8fb361dac178a21e632205b59c')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs when the helper rebuilds the database; registered callbacks are told of the
                // destructive migration after the table is gone.
                _db.execSQL("DROP TABLE IF EXISTS `DownloadEntity`");
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback)mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }

            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback)mCallbacks.get(_i)).onCreate(_db);
                    }
                }

            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored before the invalidation tracker is initialised and before
                // callbacks run, so both see an open handle.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback)mCallbacks.get(_i)).onOpen(_db);
                    }
                }

            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Runs before any migration step; onPostMigrate has no matching work.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each Column records name, type, NOT NULL flag, primary key position, default
                // value and origin. Only url has a primary key position of 1; every other column
                // has 0.
                HashMap<String, TableInfo.Column> _columnsDownloadEntity = new HashMap(20);
                _columnsDownloadEntity.put("url", new TableInfo.Column("url", "TEXT", true, 1, (String)null, 1));
                _columnsDownloadEntity.put("videoName", new TableInfo.Column("videoName", "TEXT", true, 0, (String)null, 1));
                _columnsDownloadEntity.put("coverUrl", new TableInfo.Column("coverUrl", "TEXT", false, 0, (String)null, 1));
                _columnsDownloadEntity.put("videoId", new TableInfo.Column("videoId", "INTEGER", true, 0, (String)null, 1));
                _columnsDownloadEntity.put("state", new TableInfo.Column("state", "INTEGER", true, 0, (String)null, 1));
                _columnsDownloadEntity.put("episode", new TableInfo.Column("episode", "INTEGER", true, 0, (String)null, 1));
                _columnsDownloadEntity.put("percent", new TableInfo.Column("percent", "REAL", true, 0, (String)null, 1));
                _columnsDownloadEntity.put("sourceId", new TableInfo.Column("sourceId", "INTEGER", true, 0, (String)null, 1));
                _columnsDownloadEntity.put("category", new TableInfo.Column("category", "INTEGER", true, 0, (String)null, 1));
                _columnsDownloadEntity.put("retryTime", new TableInfo.Column("retryTime", "INTEGER", true, 0, (String)null, 1));
                _columnsDownloadEntity.put("watchTime", new TableInfo.Column("watchTime", "INTEGER", true, 0, (String)null, 1));
                _columnsDownloadEntity.put("contentLength", new TableInfo.Column("contentLength", "INTEGER", true, 0, (String)null, 1));
                _columnsDownloadEntity.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, (String)null, 1));
                _columnsDownloadEntity.put("errorMsg", new TableInfo.Column("errorMsg", "TEXT", false, 0, (String)null, 1));
                _columnsDownloadEntity.put("fromUrl", new TableInfo.Column("fromUrl", "TEXT", false, 0, (String)null, 1));
                _columnsDownloadEntity.put("episodeName", new TableInfo.Column("episodeName", "TEXT", false, 0, (String)null, 1));
                _columnsDownloadEntity.put("coverFilePath", new TableInfo.Column("coverFilePath", "TEXT", false, 0, (String)null, 1));
                _columnsDownloadEntity.put("m3u8", new TableInfo.Column("m3u8", "TEXT", false, 0, (String)null, 1));
                _columnsDownloadEntity.put("header", new TableInfo.Column("header", "TEXT", false, 0, (String)null, 1));
                _columnsDownloadEntity.put("fileDirPath", new TableInfo.Column("fileDirPath", "TEXT", false, 0, (String)null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysDownloadEntity = new HashSet(0);
                HashSet<TableInfo.Index> _indicesDownloadEntity = new HashSet(0);
                TableInfo _infoDownloadEntity = new TableInfo("DownloadEntity", _columnsDownloadEntity, _foreignKeysDownloadEntity, _indicesDownloadEntity);
                // Reads the table as it exists on disk and compares it with the expected
                // description. If a column's type or nullability differs, the result is invalid
                // and carries both descriptions, which makes the open fail.
                TableInfo _existingDownloadEntity = TableInfo.read(_db, "DownloadEntity");
                if (!_infoDownloadEntity.equals(_existingDownloadEntity)) {
                    return new RoomOpenHelper.ValidationResult(false, "DownloadEntity(com.obleza.downloader.db.DownloadEntity).\n Expected:\n" + _infoDownloadEntity + "\n" + " Found:\n" + _existingDownloadEntity);
                } else {
                    return new RoomOpenHelper.ValidationResult(true, (String)null);
                }
            }
        }, "a4436e8fb361dac178a21e632205b59c", "4b95503670a2de0eda43f9c003bfdfbb")).build();
        // The factory in the configuration builds the real helper; Room opens the database through
        // it.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // With no shadow tables or views, the tracker watches only DownloadEntity for changes.
        HashMap<String, String> _shadowTablesMap = new HashMap(0);
        HashMap<String, Set<String>> _viewTables = new HashMap(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[]{"DownloadEntity"});
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the configuration allows main-thread
        // queries.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs inside a transaction, and endTransaction sits in finally so the
            // transaction is closed even if the delete throws.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `DownloadEntity`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint writes pending WAL pages into the main file. VACUUM then runs only
            // when no outer transaction is open, because SQLite does not allow VACUUM inside a
            // transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap();
        // Converter classes are keyed by the DAO interface that needs them.
        _typeConvertersMap.put(DownloadDao.class, DownloadDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Returns no auto-migration specs, and getAutoMigrations returns an empty list, so moving
        // past version 1 needs migrations supplied elsewhere.
        return new HashSet();
    }

    @Override
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        List<Migration> _autoMigrations = Arrays.asList();
        return _autoMigrations;
    }

    @Override
    public DownloadDao downloadDao() {
        // Fast path without locking once the DAO exists.
        if (this._downloadDao != null) {
            return this._downloadDao;
        } else {
            synchronized(this) {
                // Checked again under the lock, so two threads that both found null still create
                // only one DownloadDao_Impl.
                if (this._downloadDao != null) {
                    return this._downloadDao;
                } else {
                    this._downloadDao = new DownloadDao_Impl(this);
                    return this._downloadDao;
                }
            }
        }
    }
}
