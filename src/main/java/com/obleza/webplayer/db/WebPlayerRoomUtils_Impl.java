/*
 * Defines the SQLite schema behind WebPlayerRoomUtils and hands out its data-access objects, built
 * on Room's RoomOpenHelper. When the database file is opened, createOpenHelper's delegate creates
 * all fifteen tables, drops them for a destructive migration, checks the live schema against the
 * expected one, and stores the open connection so the invalidation tracker can watch the tables.
 * Each DAO getter creates its implementation once, on first use, and caches it in a volatile
 * field. clearAllTables empties every table in one transaction, then checkpoints and vacuums the
 * file. The table list appears in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding or renaming a table means changing all
 * five in the same way.
 */
package com.obleza.webplayer.db;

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

import app.db.dao.ApiVersionDao;
import app.db.dao.ApiVersionDaoImpl;
import app.db.dao.FavoriteDao;
import app.db.dao.FavoriteDaoImpl;
import app.db.dao.HistoryDao;
import app.db.dao.HistoryDaoImpl;
import app.db.dao.HomeDao;
import app.db.dao.HomeDaoImpl;
import app.db.dao.HomeGenreDao;
import app.db.dao.HomeGenreDaoImpl;
import app.db.dao.HotSearchDao;
import app.db.dao.HotSearchDaoImpl;
import app.db.dao.LimitDao;
import app.db.dao.LimitDaoImpl;
import app.db.dao.NoticeDao;
import app.db.dao.NoticeDetailDao;
import app.db.dao.SearchKeyDao;
import app.db.dao.SearchKeyDaoImpl;
import app.db.dao.SpecialTopicDao;
import app.db.dao.SpecialTopicDaoImpl;
import app.db.dao.UnlockMoreDao;
import app.db.dao.UnlockMoreDaoImpl;
import app.db.dao.VideoDetailDao;
import app.db.dao.VideoDetailDaoImpl;
import app.db.dao.VideoPlayHistoryDao;
import app.db.dao.VideoPlayHistoryDaoImpl;
import app.db.dao.VideoRecommendDao;
import app.db.dao.VideoRecommendDaoImpl;
import app.db.dao.WebPlayListDao;
import app.db.dao.WebPlayListDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database class that the rest of the app reaches through the WebPlayerRoomUtils type.
 * The suppressed warnings cover the raw-typed framework calls used below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WebPlayerRoomUtils_Impl extends WebPlayerRoomUtils {
  // Each DAO field starts null and is set at most once by its getter under the instance lock. It
  // is volatile so that a thread taking the unlocked fast path in a getter sees a fully built
  // object. Nothing else in this class writes these fields.
  public volatile ApiVersionDao apiVersionDao;

  public volatile LimitDao limitDao;

  // Typed as NoticeDetailDao but filled with a NoticeDao instance by getNoticeDetailDao.
  public volatile NoticeDetailDao noticeDetailDao;

  public volatile HomeDao homeDao;

  public volatile HomeGenreDao homeGenreDao;

  public volatile UnlockMoreDao unlockMoreDao;

  public volatile SpecialTopicDao specialTopicDao;

  public volatile VideoDetailDao videoDetailDao;

  public volatile VideoRecommendDao videoRecommendDao;

  public volatile SearchKeyDao searchKeyDao;

  public volatile HotSearchDao hotSearchDao;

  public volatile VideoPlayHistoryDao videoPlayHistoryDao;

  public volatile WebPlayListDao webPlayListDao;

  public volatile HistoryDao historyDao;

  public volatile FavoriteDao favoriteDao;

  // Builds the SupportSQLiteOpenHelper that owns the database file. RoomOpenHelper wraps the
  // anonymous delegate below and calls its hooks when the file is created, opened or migrated. The
  // schema is not touched until something first asks the returned helper for a readable or
  // writable database.
  @Override
  @NonNull
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    // The 4 passed to Delegate is the schema version the helper compares with the file's stored
    // user_version to decide between create, migrate or plain open. The first trailing string is
    // the same value createAllTables writes into room_master_table, so the helper can tell whether
    // an existing file already matches this schema. The second string is passed as the helper's
    // legacy hash.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      // Runs only for a file with no schema yet, or after dropAllTables during a destructive
      // migration. Every statement uses IF NOT EXISTS, so running it against a partly built file
      // does not fail on tables that are already there.
      @Override
      public void createAllTables(@NonNull SupportSQLiteDatabase _db) {
        // One notice row per version value, because version is the primary key; inserting a second
        // notice with the same version conflicts with the first.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notice` (`version` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `waitingTime` INTEGER NOT NULL, `downloadApk` INTEGER NOT NULL, `neverNotify` INTEGER NOT NULL, `txt` TEXT, `url` TEXT, `title` TEXT, `btnTitle` TEXT, PRIMARY KEY(`version`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ApiVersionTable` (`type` INTEGER NOT NULL, `version` INTEGER NOT NULL, PRIMARY KEY(`type`))");
        // This is the only table whose autoincrement _id is not declared NOT NULL. The matching
        // descriptor in onValidateSchema marks it nullable, and the two must stay in step or
        // validation fails on every open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `homeTab` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `aoe` TEXT, `isOpenCheckIn` INTEGER NOT NULL, `genres` TEXT, `analysis` TEXT, `shareUrl` TEXT)");
        // The column name limit is an SQL keyword, so the backtick quoting is required here. Any
        // raw query that names this column must quote it the same way.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `limitTable` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mv` INTEGER NOT NULL, `abc` INTEGER NOT NULL, `ip` INTEGER NOT NULL, `news` INTEGER NOT NULL, `limit` TEXT, `av` TEXT)");
        // Keyed by a text column, so rows are addressed by adapterKey rather than by an integer
        // id. A page of genre data saved under the same key replaces or conflicts with the earlier
        // one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `homeGenre` (`adapterKey` TEXT NOT NULL, `genreId` INTEGER NOT NULL, `page` INTEGER NOT NULL, `version` INTEGER NOT NULL, `nextVersion` INTEGER NOT NULL, `datas` TEXT, PRIMARY KEY(`adapterKey`))");
        // _id is a plain integer primary key without AUTOINCREMENT, so callers choose the id.
        // SQLite assigns one only when the insert leaves it null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `unlockMore` (`_id` INTEGER NOT NULL, `data` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SpecialTopic` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `version` INTEGER NOT NULL, `data` TEXT)");
        // The caller supplies the video id as primary key, so each video has at most one detail
        // row. Favorite and history flags and times live on the same row as the catalogue fields.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VideoDetail` (`id` INTEGER NOT NULL, `eps` INTEGER NOT NULL, `version` INTEGER NOT NULL, `type_id` INTEGER NOT NULL, `lockEps` INTEGER NOT NULL, `category` INTEGER NOT NULL, `pic` TEXT, `name` TEXT, `score` TEXT, `actor` TEXT, `director` TEXT, `subtitle` TEXT, `description` TEXT, `update_progress` TEXT, `sourcePlayList` TEXT, `isInFavorite` INTEGER NOT NULL, `isInHistory` INTEGER NOT NULL, `createHistoryTime` INTEGER NOT NULL, `createFavoriteTime` INTEGER NOT NULL, `watchedTimes` INTEGER NOT NULL, `watchedEpisodePos` INTEGER NOT NULL, `watchedSourceId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `videoRecommend` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `genreId` INTEGER NOT NULL, `data` TEXT)");
        // The primary key here is called timestamp. A value supplied on insert is stored as given,
        // and a null lets SQLite pick the next integer.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SearchKey` (`timestamp` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `keywords` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hotSearchTable` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
        // One row per videoId, holding the episode list as a single text value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VideoPlayHistoryTable` (`videoId` INTEGER NOT NULL, `episodeList` TEXT, PRIMARY KEY(`videoId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WebPlayListEntity` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoName` TEXT, `url` TEXT, `playTime` INTEGER NOT NULL, `size` INTEGER NOT NULL, `type` INTEGER NOT NULL)");
        // History and favorites are both keyed by videoId, so a video appears at most once in each
        // table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryTable` (`videoId` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `watchedTime` INTEGER NOT NULL, `watchedEpisodePos` INTEGER NOT NULL, `watchedSourceId` INTEGER NOT NULL, `name` TEXT, `pic` TEXT, `episodeList` TEXT, `skitsStatus` INTEGER NOT NULL, PRIMARY KEY(`videoId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FavoriteTable` (`videoId` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `name` TEXT, `pic` TEXT, `description` TEXT, `skitsStatus` INTEGER NOT NULL, PRIMARY KEY(`videoId`))");
        // Bookkeeping table that RoomOpenHelper reads on later opens to compare the stored schema
        // hash.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed row id keeps exactly one row, so recreating the schema
        // overwrites the stored hash instead of adding a second entry.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0b0fb6845cf285cbe18dbb9527eba9d2')");
      }

      // Called for a destructive migration: it removes every entity table before createAllTables
      // builds them again. room_master_table is not dropped here; createAllTables overwrites its
      // one row.
      @Override
      public void dropAllTables(@NonNull SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `notice`");
        _db.execSQL("DROP TABLE IF EXISTS `ApiVersionTable`");
        _db.execSQL("DROP TABLE IF EXISTS `homeTab`");
        _db.execSQL("DROP TABLE IF EXISTS `limitTable`");
        _db.execSQL("DROP TABLE IF EXISTS `homeGenre`");
        _db.execSQL("DROP TABLE IF EXISTS `unlockMore`");
        _db.execSQL("DROP TABLE IF EXISTS `SpecialTopic`");
        _db.execSQL("DROP TABLE IF EXISTS `VideoDetail`");
        _db.execSQL("DROP TABLE IF EXISTS `videoRecommend`");
        _db.execSQL("DROP TABLE IF EXISTS `SearchKey`");
        _db.execSQL("DROP TABLE IF EXISTS `hotSearchTable`");
        _db.execSQL("DROP TABLE IF EXISTS `VideoPlayHistoryTable`");
        _db.execSQL("DROP TABLE IF EXISTS `WebPlayListEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `HistoryTable`");
        _db.execSQL("DROP TABLE IF EXISTS `FavoriteTable`");
        // Callbacks hear about the destructive migration only after all tables are gone, so they
        // see the emptied database. mCallbacks may be null when none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a brand-new file. Here it only forwards the event to the
      // registered callbacks, in list order.
      @Override
      public void onCreate(@NonNull SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after any create or migration has finished.
      @Override
      public void onOpen(@NonNull SupportSQLiteDatabase _db) {
        // mDatabase has to be set before the tracker is initialised and before callbacks run,
        // because both may query through the database object.
        mDatabase = _db;
        // Sets up the change-tracking state that lets observers hear about writes to the tables
        // listed in createInvalidationTracker.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes Room's full-text-search sync triggers before any migration runs so that schema
      // changes are not blocked by them. No table in this schema is declared as full-text.
      @Override
      public void onPreMigrate(@NonNull SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing needs to run after a migration, but the delegate still has to provide the hook.
      @Override
      public void onPostMigrate(@NonNull SupportSQLiteDatabase _db) {
      }

      // Compares each table in the live file with the schema this class expects, in a fixed order,
      // and stops at the first mismatch. RoomOpenHelper calls it after creation and after
      // migrations, and rejects the database when the result is invalid. For example, a migration
      // that leaves VideoDetail without watchedSourceId makes this return false naming
      // VideoDetail, and later tables are never checked.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase _db) {
        // Each descriptor holds the name, the declared type, the not-null flag, the position in
        // the primary key (1 for the key column, 0 otherwise), no default value, and a marker
        // saying it comes from an entity. Every value must match the DDL in createAllTables
        // exactly. The map's initial capacity equals the column count.
        final HashMap<String, TableInfo.Column> _columnsNotice = new HashMap<String, TableInfo.Column>(9);
        _columnsNotice.put("version", new TableInfo.Column("version", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("waitingTime", new TableInfo.Column("waitingTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("downloadApk", new TableInfo.Column("downloadApk", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("neverNotify", new TableInfo.Column("neverNotify", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("txt", new TableInfo.Column("txt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("btnTitle", new TableInfo.Column("btnTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotice = new HashSet<TableInfo.Index>(0);
        // No table declares foreign keys or indices, so both sets are empty. TableInfo.read pulls
        // the actual columns, keys and indices from the open file for the comparison.
        final TableInfo _infoNotice = new TableInfo("notice", _columnsNotice, _foreignKeysNotice, _indicesNotice);
        final TableInfo _existingNotice = TableInfo.read(_db, "notice");
        // TableInfo equality covers name, columns, foreign keys and indices, so a changed type,
        // nullability or key position is enough to fail.
        if (!_infoNotice.equals(_existingNotice)) {
          // The message names the table and the entity class, followed by the expected and the
          // found descriptions, so a failed migration shows exactly which column differs.
          return new RoomOpenHelper.ValidationResult(false, "notice(com.obleza.webplayer.db.entity.NoticeDetailEntity).\n"
                  + " Expected:\n" + _infoNotice + "\n"
                  + " Found:\n" + _existingNotice);
        }
        final HashMap<String, TableInfo.Column> _columnsApiVersionTable = new HashMap<String, TableInfo.Column>(2);
        _columnsApiVersionTable.put("type", new TableInfo.Column("type", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApiVersionTable.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApiVersionTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApiVersionTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApiVersionTable = new TableInfo("ApiVersionTable", _columnsApiVersionTable, _foreignKeysApiVersionTable, _indicesApiVersionTable);
        final TableInfo _existingApiVersionTable = TableInfo.read(_db, "ApiVersionTable");
        if (!_infoApiVersionTable.equals(_existingApiVersionTable)) {
          return new RoomOpenHelper.ValidationResult(false, "ApiVersionTable(com.obleza.webplayer.db.entity.ApiVersionEntity).\n"
                  + " Expected:\n" + _infoApiVersionTable + "\n"
                  + " Found:\n" + _existingApiVersionTable);
        }
        final HashMap<String, TableInfo.Column> _columnsHomeTab = new HashMap<String, TableInfo.Column>(6);
        // Nullable primary key column, matching the homeTab DDL that leaves out NOT NULL on this
        // _id.
        _columnsHomeTab.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeTab.put("aoe", new TableInfo.Column("aoe", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeTab.put("isOpenCheckIn", new TableInfo.Column("isOpenCheckIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeTab.put("genres", new TableInfo.Column("genres", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeTab.put("analysis", new TableInfo.Column("analysis", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeTab.put("shareUrl", new TableInfo.Column("shareUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHomeTab = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHomeTab = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHomeTab = new TableInfo("homeTab", _columnsHomeTab, _foreignKeysHomeTab, _indicesHomeTab);
        final TableInfo _existingHomeTab = TableInfo.read(_db, "homeTab");
        if (!_infoHomeTab.equals(_existingHomeTab)) {
          return new RoomOpenHelper.ValidationResult(false, "homeTab(com.obleza.webplayer.db.entity.HomeEntity).\n"
                  + " Expected:\n" + _infoHomeTab + "\n"
                  + " Found:\n" + _existingHomeTab);
        }
        final HashMap<String, TableInfo.Column> _columnsLimitTable = new HashMap<String, TableInfo.Column>(7);
        // Unlike homeTab, this _id is declared NOT NULL in the DDL, so the descriptor marks it
        // not-null too.
        _columnsLimitTable.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLimitTable.put("mv", new TableInfo.Column("mv", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLimitTable.put("abc", new TableInfo.Column("abc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLimitTable.put("ip", new TableInfo.Column("ip", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLimitTable.put("news", new TableInfo.Column("news", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLimitTable.put("limit", new TableInfo.Column("limit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLimitTable.put("av", new TableInfo.Column("av", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLimitTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLimitTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLimitTable = new TableInfo("limitTable", _columnsLimitTable, _foreignKeysLimitTable, _indicesLimitTable);
        final TableInfo _existingLimitTable = TableInfo.read(_db, "limitTable");
        if (!_infoLimitTable.equals(_existingLimitTable)) {
          return new RoomOpenHelper.ValidationResult(false, "limitTable(com.obleza.webplayer.db.entity.LimitEntity).\n"
                  + " Expected:\n" + _infoLimitTable + "\n"
                  + " Found:\n" + _existingLimitTable);
        }
        final HashMap<String, TableInfo.Column> _columnsHomeGenre = new HashMap<String, TableInfo.Column>(6);
        // Text primary key at position 1, matching the homeGenre DDL.
        _columnsHomeGenre.put("adapterKey", new TableInfo.Column("adapterKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeGenre.put("genreId", new TableInfo.Column("genreId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeGenre.put("page", new TableInfo.Column("page", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeGenre.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeGenre.put("nextVersion", new TableInfo.Column("nextVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeGenre.put("datas", new TableInfo.Column("datas", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHomeGenre = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHomeGenre = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHomeGenre = new TableInfo("homeGenre", _columnsHomeGenre, _foreignKeysHomeGenre, _indicesHomeGenre);
        final TableInfo _existingHomeGenre = TableInfo.read(_db, "homeGenre");
        if (!_infoHomeGenre.equals(_existingHomeGenre)) {
          return new RoomOpenHelper.ValidationResult(false, "homeGenre(com.obleza.webplayer.network.response.HomeTabAdapterResponse).\n"
                  + " Expected:\n" + _infoHomeGenre + "\n"
                  + " Found:\n" + _existingHomeGenre);
        }
        final HashMap<String, TableInfo.Column> _columnsUnlockMore = new HashMap<String, TableInfo.Column>(2);
        _columnsUnlockMore.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUnlockMore.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUnlockMore = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUnlockMore = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUnlockMore = new TableInfo("unlockMore", _columnsUnlockMore, _foreignKeysUnlockMore, _indicesUnlockMore);
        final TableInfo _existingUnlockMore = TableInfo.read(_db, "unlockMore");
        if (!_infoUnlockMore.equals(_existingUnlockMore)) {
          return new RoomOpenHelper.ValidationResult(false, "unlockMore(com.obleza.webplayer.db.entity.UnlockMoreEntity).\n"
                  + " Expected:\n" + _infoUnlockMore + "\n"
                  + " Found:\n" + _existingUnlockMore);
        }
        final HashMap<String, TableInfo.Column> _columnsSpecialTopic = new HashMap<String, TableInfo.Column>(4);
        _columnsSpecialTopic.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpecialTopic.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpecialTopic.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSpecialTopic.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSpecialTopic = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSpecialTopic = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSpecialTopic = new TableInfo("SpecialTopic", _columnsSpecialTopic, _foreignKeysSpecialTopic, _indicesSpecialTopic);
        final TableInfo _existingSpecialTopic = TableInfo.read(_db, "SpecialTopic");
        if (!_infoSpecialTopic.equals(_existingSpecialTopic)) {
          return new RoomOpenHelper.ValidationResult(false, "SpecialTopic(com.obleza.webplayer.db.entity.SpecialTopicEntity).\n"
                  + " Expected:\n" + _infoSpecialTopic + "\n"
                  + " Found:\n" + _existingSpecialTopic);
        }
        // VideoDetail is the widest table, with 22 columns; all integer columns are not-null and
        // all text columns nullable, as in its CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsVideoDetail = new HashMap<String, TableInfo.Column>(22);
        _columnsVideoDetail.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("eps", new TableInfo.Column("eps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("type_id", new TableInfo.Column("type_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("lockEps", new TableInfo.Column("lockEps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("category", new TableInfo.Column("category", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("pic", new TableInfo.Column("pic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("score", new TableInfo.Column("score", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("actor", new TableInfo.Column("actor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("director", new TableInfo.Column("director", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("subtitle", new TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("update_progress", new TableInfo.Column("update_progress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("sourcePlayList", new TableInfo.Column("sourcePlayList", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("isInFavorite", new TableInfo.Column("isInFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("isInHistory", new TableInfo.Column("isInHistory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("createHistoryTime", new TableInfo.Column("createHistoryTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("createFavoriteTime", new TableInfo.Column("createFavoriteTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("watchedTimes", new TableInfo.Column("watchedTimes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("watchedEpisodePos", new TableInfo.Column("watchedEpisodePos", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoDetail.put("watchedSourceId", new TableInfo.Column("watchedSourceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoDetail = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoDetail = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoDetail = new TableInfo("VideoDetail", _columnsVideoDetail, _foreignKeysVideoDetail, _indicesVideoDetail);
        final TableInfo _existingVideoDetail = TableInfo.read(_db, "VideoDetail");
        if (!_infoVideoDetail.equals(_existingVideoDetail)) {
          return new RoomOpenHelper.ValidationResult(false, "VideoDetail(com.obleza.webplayer.db.entity.CommonVideoEntity).\n"
                  + " Expected:\n" + _infoVideoDetail + "\n"
                  + " Found:\n" + _existingVideoDetail);
        }
        final HashMap<String, TableInfo.Column> _columnsVideoRecommend = new HashMap<String, TableInfo.Column>(3);
        _columnsVideoRecommend.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoRecommend.put("genreId", new TableInfo.Column("genreId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoRecommend.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoRecommend = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoRecommend = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoRecommend = new TableInfo("videoRecommend", _columnsVideoRecommend, _foreignKeysVideoRecommend, _indicesVideoRecommend);
        final TableInfo _existingVideoRecommend = TableInfo.read(_db, "videoRecommend");
        if (!_infoVideoRecommend.equals(_existingVideoRecommend)) {
          return new RoomOpenHelper.ValidationResult(false, "videoRecommend(com.obleza.webplayer.db.entity.VideoRecommendEntity).\n"
                  + " Expected:\n" + _infoVideoRecommend + "\n"
                  + " Found:\n" + _existingVideoRecommend);
        }
        final HashMap<String, TableInfo.Column> _columnsSearchKey = new HashMap<String, TableInfo.Column>(2);
        // timestamp is both the primary key and the autoincrement column, as declared in the
        // SearchKey DDL.
        _columnsSearchKey.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchKey.put("keywords", new TableInfo.Column("keywords", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchKey = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchKey = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchKey = new TableInfo("SearchKey", _columnsSearchKey, _foreignKeysSearchKey, _indicesSearchKey);
        final TableInfo _existingSearchKey = TableInfo.read(_db, "SearchKey");
        if (!_infoSearchKey.equals(_existingSearchKey)) {
          return new RoomOpenHelper.ValidationResult(false, "SearchKey(com.obleza.webplayer.db.entity.SearchKeyEntity).\n"
                  + " Expected:\n" + _infoSearchKey + "\n"
                  + " Found:\n" + _existingSearchKey);
        }
        final HashMap<String, TableInfo.Column> _columnsHotSearchTable = new HashMap<String, TableInfo.Column>(2);
        _columnsHotSearchTable.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHotSearchTable.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHotSearchTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHotSearchTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHotSearchTable = new TableInfo("hotSearchTable", _columnsHotSearchTable, _foreignKeysHotSearchTable, _indicesHotSearchTable);
        final TableInfo _existingHotSearchTable = TableInfo.read(_db, "hotSearchTable");
        if (!_infoHotSearchTable.equals(_existingHotSearchTable)) {
          return new RoomOpenHelper.ValidationResult(false, "hotSearchTable(com.obleza.webplayer.db.entity.HotSearchEntity).\n"
                  + " Expected:\n" + _infoHotSearchTable + "\n"
                  + " Found:\n" + _existingHotSearchTable);
        }
        final HashMap<String, TableInfo.Column> _columnsVideoPlayHistoryTable = new HashMap<String, TableInfo.Column>(2);
        _columnsVideoPlayHistoryTable.put("videoId", new TableInfo.Column("videoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoPlayHistoryTable.put("episodeList", new TableInfo.Column("episodeList", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoPlayHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoPlayHistoryTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoPlayHistoryTable = new TableInfo("VideoPlayHistoryTable", _columnsVideoPlayHistoryTable, _foreignKeysVideoPlayHistoryTable, _indicesVideoPlayHistoryTable);
        final TableInfo _existingVideoPlayHistoryTable = TableInfo.read(_db, "VideoPlayHistoryTable");
        if (!_infoVideoPlayHistoryTable.equals(_existingVideoPlayHistoryTable)) {
          return new RoomOpenHelper.ValidationResult(false, "VideoPlayHistoryTable(com.obleza.webplayer.db.entity.VideoPlayHistoryEntity).\n"
                  + " Expected:\n" + _infoVideoPlayHistoryTable + "\n"
                  + " Found:\n" + _existingVideoPlayHistoryTable);
        }
        final HashMap<String, TableInfo.Column> _columnsWebPlayListEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsWebPlayListEntity.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebPlayListEntity.put("videoName", new TableInfo.Column("videoName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebPlayListEntity.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebPlayListEntity.put("playTime", new TableInfo.Column("playTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebPlayListEntity.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebPlayListEntity.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWebPlayListEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWebPlayListEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWebPlayListEntity = new TableInfo("WebPlayListEntity", _columnsWebPlayListEntity, _foreignKeysWebPlayListEntity, _indicesWebPlayListEntity);
        final TableInfo _existingWebPlayListEntity = TableInfo.read(_db, "WebPlayListEntity");
        if (!_infoWebPlayListEntity.equals(_existingWebPlayListEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "WebPlayListEntity(com.obleza.webplayer.db.entity.WebPlayListEntity).\n"
                  + " Expected:\n" + _infoWebPlayListEntity + "\n"
                  + " Found:\n" + _existingWebPlayListEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsHistoryTable = new HashMap<String, TableInfo.Column>(9);
        _columnsHistoryTable.put("videoId", new TableInfo.Column("videoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryTable.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryTable.put("watchedTime", new TableInfo.Column("watchedTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryTable.put("watchedEpisodePos", new TableInfo.Column("watchedEpisodePos", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryTable.put("watchedSourceId", new TableInfo.Column("watchedSourceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryTable.put("pic", new TableInfo.Column("pic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryTable.put("episodeList", new TableInfo.Column("episodeList", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryTable.put("skitsStatus", new TableInfo.Column("skitsStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistoryTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistoryTable = new TableInfo("HistoryTable", _columnsHistoryTable, _foreignKeysHistoryTable, _indicesHistoryTable);
        final TableInfo _existingHistoryTable = TableInfo.read(_db, "HistoryTable");
        if (!_infoHistoryTable.equals(_existingHistoryTable)) {
          return new RoomOpenHelper.ValidationResult(false, "HistoryTable(com.obleza.webplayer.db.entity.HistoryEntity).\n"
                  + " Expected:\n" + _infoHistoryTable + "\n"
                  + " Found:\n" + _existingHistoryTable);
        }
        final HashMap<String, TableInfo.Column> _columnsFavoriteTable = new HashMap<String, TableInfo.Column>(6);
        _columnsFavoriteTable.put("videoId", new TableInfo.Column("videoId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteTable.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteTable.put("pic", new TableInfo.Column("pic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteTable.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteTable.put("skitsStatus", new TableInfo.Column("skitsStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoriteTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavoriteTable = new TableInfo("FavoriteTable", _columnsFavoriteTable, _foreignKeysFavoriteTable, _indicesFavoriteTable);
        final TableInfo _existingFavoriteTable = TableInfo.read(_db, "FavoriteTable");
        if (!_infoFavoriteTable.equals(_existingFavoriteTable)) {
          return new RoomOpenHelper.ValidationResult(false, "FavoriteTable(com.obleza.webplayer.db.entity.FavoriteEntity).\n"
                  + " Expected:\n" + _infoFavoriteTable + "\n"
                  + " Found:\n" + _existingFavoriteTable);
        }
        // Reached only when all fifteen tables matched; a valid result carries no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0b0fb6845cf285cbe18dbb9527eba9d2", "f369d87ecc73724b7a03a9a342d552ec");
    // Passes the caller's context and database name together with the RoomOpenHelper callback, so
    // all creation and migration decisions go through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the builder configuration, so the SQLite backend can be swapped
    // without changing this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Names every table whose writes should notify observers. A table left out of the list is never
  // reported as changed.
  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    // Both maps stay empty because no table here is full-text (which would need a shadow-table
    // entry) and no database views are declared.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names have to match the CREATE statements exactly, including case, because the tracker
    // puts its triggers on these tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notice","ApiVersionTable","homeTab","limitTable","homeGenre","unlockMore","SpecialTopic","VideoDetail","videoRecommend","SearchKey","hotSearchTable","VideoPlayHistoryTable","WebPlayListEntity","HistoryTable","FavoriteTable");
  }

  // Deletes every row from every entity table while keeping the schema, then shrinks the file. It
  // blocks on disk work, so callers must be on a background thread.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, before any lock or transaction is taken.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Running all deletes in one transaction means observers and readers see either every table
      // emptied or none.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notice`");
      _db.execSQL("DELETE FROM `ApiVersionTable`");
      _db.execSQL("DELETE FROM `homeTab`");
      _db.execSQL("DELETE FROM `limitTable`");
      _db.execSQL("DELETE FROM `homeGenre`");
      _db.execSQL("DELETE FROM `unlockMore`");
      _db.execSQL("DELETE FROM `SpecialTopic`");
      _db.execSQL("DELETE FROM `VideoDetail`");
      _db.execSQL("DELETE FROM `videoRecommend`");
      _db.execSQL("DELETE FROM `SearchKey`");
      _db.execSQL("DELETE FROM `hotSearchTable`");
      _db.execSQL("DELETE FROM `VideoPlayHistoryTable`");
      _db.execSQL("DELETE FROM `WebPlayListEntity`");
      _db.execSQL("DELETE FROM `HistoryTable`");
      _db.execSQL("DELETE FROM `FavoriteTable`");
      // If any DELETE throws, this line is skipped and endTransaction rolls back every delete made
      // so far.
      super.setTransactionSuccessful();
    } finally {
      // Always ends the transaction, committing only when it was marked successful.
      super.endTransaction();
      // A full write-ahead-log checkpoint moves committed pages into the main file so the VACUUM
      // below can reclaim their space. The cursor is closed at once because only the side effect
      // is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. When a caller has wrapped this method in its
      // own outer transaction, the rows are still deleted but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Every DAO getter below follows the same double-checked pattern. The first read of the volatile
  // field needs no lock; only the first callers take the lock, and the null check is repeated
  // inside it so two racing threads cannot both build an instance.
  @Override
  public ApiVersionDao getApiVersionDao() {
    // Fast path once the instance exists; no lock is taken.
    if (apiVersionDao != null) {
      return apiVersionDao;
    } else {
      // Locks on the database object itself, so all getters share one lock.
      synchronized(this) {
        // Checked again under the lock because another thread may have set the field between the
        // first check and entering the block.
        if(apiVersionDao == null) {
          apiVersionDao = new ApiVersionDaoImpl(this);
        }
        return apiVersionDao;
      }
    }
  }

  @Override
  public FavoriteDao getFavoriteDao() {
    if (favoriteDao != null) {
      return favoriteDao;
    } else {
      synchronized(this) {
        if(favoriteDao == null) {
          favoriteDao = new FavoriteDaoImpl(this);
        }
        return favoriteDao;
      }
    }
  }

  @Override
  public LimitDao getLimitDao() {
    if (limitDao != null) {
      return limitDao;
    } else {
      synchronized(this) {
        if(limitDao == null) {
          limitDao = new LimitDaoImpl(this);
        }
        return limitDao;
      }
    }
  }

  // The field type is NoticeDetailDao, but the object built here is a NoticeDao, which is also the
  // class getRequiredTypeConverters lists for this interface.
  @Override
  public NoticeDetailDao getNoticeDetailDao() {
    if (noticeDetailDao != null) {
      return noticeDetailDao;
    } else {
      synchronized(this) {
        if(noticeDetailDao == null) {
          noticeDetailDao = new NoticeDao(this);
        }
        return noticeDetailDao;
      }
    }
  }

  @Override
  public HomeDao getHomeDao() {
    if (homeDao != null) {
      return homeDao;
    } else {
      synchronized(this) {
        if(homeDao == null) {
          homeDao = new HomeDaoImpl(this);
        }
        return homeDao;
      }
    }
  }

  @Override
  public HomeGenreDao getHomeGenreDao() {
    if (homeGenreDao != null) {
      return homeGenreDao;
    } else {
      synchronized(this) {
        if(homeGenreDao == null) {
          homeGenreDao = new HomeGenreDaoImpl(this);
        }
        return homeGenreDao;
      }
    }
  }

  @Override
  public UnlockMoreDao getUnlockMoreDao() {
    if (unlockMoreDao != null) {
      return unlockMoreDao;
    } else {
      synchronized(this) {
        if(unlockMoreDao == null) {
          unlockMoreDao = new UnlockMoreDaoImpl(this);
        }
        return unlockMoreDao;
      }
    }
  }

  @Override
  public SpecialTopicDao getSpecialTopicDao() {
    if (specialTopicDao != null) {
      return specialTopicDao;
    } else {
      synchronized(this) {
        if(specialTopicDao == null) {
          specialTopicDao = new SpecialTopicDaoImpl(this);
        }
        return specialTopicDao;
      }
    }
  }

  @Override
  public VideoDetailDao getVideoDetailDao() {
    if (videoDetailDao != null) {
      return videoDetailDao;
    } else {
      synchronized(this) {
        if(videoDetailDao == null) {
          videoDetailDao = new VideoDetailDaoImpl(this);
        }
        return videoDetailDao;
      }
    }
  }

  @Override
  public HotSearchDao getHotSearchDao() {
    if (hotSearchDao != null) {
      return hotSearchDao;
    } else {
      synchronized(this) {
        if(hotSearchDao == null) {
          hotSearchDao = new HotSearchDaoImpl(this);
        }
        return hotSearchDao;
      }
    }
  }

  @Override
  public SearchKeyDao getSearchKeyDao() {
    if (searchKeyDao != null) {
      return searchKeyDao;
    } else {
      synchronized(this) {
        if(searchKeyDao == null) {
          searchKeyDao = new SearchKeyDaoImpl(this);
        }
        return searchKeyDao;
      }
    }
  }

  @Override
  public VideoRecommendDao getVideoRecommendDao() {
    if (videoRecommendDao != null) {
      return videoRecommendDao;
    } else {
      synchronized(this) {
        if(videoRecommendDao == null) {
          videoRecommendDao = new VideoRecommendDaoImpl(this);
        }
        return videoRecommendDao;
      }
    }
  }

  @Override
  public VideoPlayHistoryDao getVideoPlayHistoryDao() {
    if (videoPlayHistoryDao != null) {
      return videoPlayHistoryDao;
    } else {
      synchronized(this) {
        if(videoPlayHistoryDao == null) {
          videoPlayHistoryDao = new VideoPlayHistoryDaoImpl(this);
        }
        return videoPlayHistoryDao;
      }
    }
  }

  @Override
  public WebPlayListDao getWebPlayListDao() {
    if (webPlayListDao != null) {
      return webPlayListDao;
    } else {
      synchronized(this) {
        if(webPlayListDao == null) {
          webPlayListDao = new WebPlayListDaoImpl(this);
        }
        return webPlayListDao;
      }
    }
  }

  @Override
  public HistoryDao getHistoryDao() {
    if (historyDao != null) {
      return historyDao;
    } else {
      synchronized(this) {
        if(historyDao == null) {
          historyDao = new HistoryDaoImpl(this);
        }
        return historyDao;
      }
    }
  }

  // Returns a new empty list, so no automatic migrations are registered and schema changes rely on
  // migrations supplied through the builder.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return new ArrayList<>();
  }

  // Empty because no automatic migration needs a spec class.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  // Maps each DAO interface to the type-converter classes its implementation uses, by asking each
  // implementation class. The database checks these against the converters passed to the builder
  // when it is built.
  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ApiVersionDao.class, ApiVersionDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(LimitDao.class, LimitDaoImpl.getRequiredConverters());
    // The NoticeDetailDao entry uses NoticeDao, the same class getNoticeDetailDao instantiates.
    _typeConvertersMap.put(NoticeDetailDao.class, NoticeDao.getRequiredConverters());
    _typeConvertersMap.put(HomeDao.class, HomeDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(HomeGenreDao.class, HomeGenreDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(UnlockMoreDao.class, UnlockMoreDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SpecialTopicDao.class, SpecialTopicDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(VideoDetailDao.class, VideoDetailDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(VideoRecommendDao.class, VideoRecommendDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SearchKeyDao.class, SearchKeyDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(HotSearchDao.class, HotSearchDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(VideoPlayHistoryDao.class, VideoPlayHistoryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(WebPlayListDao.class, WebPlayListDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(HistoryDao.class, HistoryDaoImpl.getRequiredConverters());
    // FavoriteDao is registered last here although its getter comes second above; the map does not
    // depend on order.
    _typeConvertersMap.put(FavoriteDao.class, FavoriteDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
