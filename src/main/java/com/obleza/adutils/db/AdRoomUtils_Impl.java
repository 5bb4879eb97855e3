package com.obleza.adutils.db;

import androidx.room.G0_2;
import androidx.room.M_2;
import androidx.room.n_2;

import j.O_2;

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

  public volatile dao.AdDao adDaoInstance;

  @O_2
  @Override
  public B3.f_2 createOpenHelper(@O_2 final n_2 config) {
    // The hash in createAllTables and the first hash passed below are the same string. They must
    // change together.
    final G0_2 openHelper = new G0_2(config, new G0_2.b_2(2) {
      @Override
      public void createAllTables(@O_2 final B3.e_2 db) {
        db.n0("CREATE TABLE IF NOT EXISTS `adContent` (`adId` INTEGER NOT NULL, `adType` INTEGER NOT NULL, `adRule` INTEGER NOT NULL, `countDown` INTEGER NOT NULL, `interval` INTEGER NOT NULL, `adInfo` TEXT, `plan` INTEGER NOT NULL, PRIMARY KEY(`adId`))");
        db.n0("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Written after the table is created, so a later open can compare it with the expected
        // hash.
        db.n0("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1a0d1cd03b4999dc46f45f8931d2e705')");
      }

      @Override
      public void dropAllTables(@O_2 final B3.e_2 db) {
        db.n0("DROP TABLE IF EXISTS `adContent`");
        // Callbacks are notified after the drop, with the same handle.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(db);
          }
        }
      }

      @Override
      public void onCreate(@O_2 final B3.e_2 db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(db);
          }
        }
      }

      @Override
      public void onOpen(@O_2 final B3.e_2 db) {
        // The handle must be stored before the invalidation tracker and the callbacks use it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).c(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@O_2 final B3.e_2 db) {
        y3.b_2.b(db);
      }

      @Override
      public void onPostMigrate(@O_2 final B3.e_2 db) {
      }

      @Override
      @O_2
      public G0_2.c_2 onValidateSchema(
          @O_2 final B3.e_2 db) {
        // This map must mirror the CREATE TABLE above. adId is the only column with primary-key
        // position 1, and adInfo is the only nullable one.
        final HashMap<String, y3.g_2.a_2> _columnsAdContent = new HashMap<String, y3.g_2.a_2>(7);
        _columnsAdContent.put("adId", new y3.g_2.a_2("adId", "INTEGER", true, 1, null, 1));
        _columnsAdContent.put("adType", new y3.g_2.a_2("adType", "INTEGER", true, 0, null, 1));
        _columnsAdContent.put("adRule", new y3.g_2.a_2("adRule", "INTEGER", true, 0, null, 1));
        _columnsAdContent.put("countDown", new y3.g_2.a_2("countDown", "INTEGER", true, 0, null, 1));
        _columnsAdContent.put("interval", new y3.g_2.a_2("interval", "INTEGER", true, 0, null, 1));
        _columnsAdContent.put("adInfo", new y3.g_2.a_2("adInfo", "TEXT", false, 0, null, 1));
        _columnsAdContent.put("plan", new y3.g_2.a_2("plan", "INTEGER", true, 0, null, 1));
        final HashSet<y3.g_2.d_2> _foreignKeysAdContent = new HashSet<y3.g_2.d_2>(0);
        final HashSet<y3.g_2.f_2> _indicesAdContent = new HashSet<y3.g_2.f_2>(0);
        final y3.g_2 _infoAdContent = new y3.g_2("adContent", _columnsAdContent, _foreignKeysAdContent, _indicesAdContent);
        final y3.g_2 _existingAdContent = y3.g_2.a(db, "adContent");
        // Any difference from the stored table fails validation, and the message lists both the
        // expected and the found layout.
        if (!_infoAdContent.equals(_existingAdContent)) {
          return new G0_2.c_2(false, "adContent(com.obleza.adutils.db.bean.AdContent).\n"
                  + " Expected:\n" + _infoAdContent + "\n"
                  + " Found:\n" + _existingAdContent);
        }
        return new G0_2.c_2(true, null);
      }
    }, "1a0d1cd03b4999dc46f45f8931d2e705", "75a1882830e87ca822ac35e44d6c93e7");
    // Builds the helper from the name, context and callback taken from config.
    final B3.f_2.b_2 _sqliteConfig = B3.f_2.b_2.a(config.a).d(config.b).c(openHelper).b();
    final B3.f_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  @O_2
  public M_2 createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only adContent is tracked; there are no shadow tables or views.
    return new M_2(this, _shadowTablesMap, _viewTables, "adContent");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final B3.e_2 _db = super.getOpenHelper().getWritableDatabase();
    // The DELETE runs inside a transaction. The checkpoint and VACUUM sit in finally, so they run
    // even if the DELETE throws.
    try {
      super.beginTransaction();
      _db.n0("DELETE FROM `adContent`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.f0("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.r3()) {
        _db.n0("VACUUM");
      }
    }
  }

  @Override
  @O_2
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(dao.AdDao.class, dao.AdDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @O_2
  public Set<Class<? extends v3.b_2>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends v3.b_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends v3.b_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @O_2
  public List<v3.c_2> getAutoMigrations(
      @O_2 final Map<Class<? extends v3.b_2>, v3.b_2> autoMigrationSpecsMap) {
    final List<v3.c_2> _autoMigrations = new ArrayList<v3.c_2>();
    return _autoMigrations;
  }

  @Override
  public dao.AdDao adDao() {
    // Double-checked locking. The volatile field lets other threads see a fully built instance,
    // and the lock means only one is created.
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
