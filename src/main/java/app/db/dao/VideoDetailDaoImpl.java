/*
 * Maps CommonVideoEntity objects to rows of the VideoDetail table and back, using SQLite
 * statements built once in the constructor and reused on every call. Writes go through one of
 * three entity adapters (insert-or-replace, delete by id, full-row update) or one of two shared
 * DELETE statements, and each write runs in its own transaction on the RoomDatabase held in __db.
 * Reads take a pooled RoomSQLiteQuery, walk the cursor and copy each column into a new entity,
 * then close the cursor and release the query in a finally block. The source play list is the one
 * field that is not a plain column: __playInfoConverter turns it into text on write and back into
 * a list on read.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.converter.PlayInfoConverter;

import com.obleza.webplayer.db.entity.CommonVideoEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VideoDetailDaoImpl implements VideoDetailDao {
  // Stores the source play list as a single text column.
  public final PlayInfoConverter __playInfoConverter = new PlayInfoConverter();

  /**
   * The database that every adapter and shared statement is bound to; each method opens and ends
   * its transaction on it.
   */
  public final RoomDatabase __db;

  /**
   * Writes a whole entity with INSERT OR REPLACE, so a row whose key clashes is removed and
   * written anew instead of raising a conflict. Both insertVideoDetail and upsertVideoDetail use
   * it.
   */
  public final EntityInsertionAdapter<CommonVideoEntity> __insertionAdapterOfCommonVideoEntity;

  /**
   * Deletes the row whose id matches the entity's id; every other field of the entity is ignored.
   */
  public final EntityDeletionOrUpdateAdapter<CommonVideoEntity> __deletionAdapterOfCommonVideoEntity;

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  public final EntityDeletionOrUpdateAdapter<CommonVideoEntity> __updateAdapterOfCommonVideoEntity;

  /**
   * Compiled once and handed out through acquire and release, so repeated deletes do not rebuild
   * the SQL.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteByIdStatement;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAllStatement;

  public VideoDetailDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCommonVideoEntity = new EntityInsertionAdapter<CommonVideoEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The 22 column names here fix the parameter order: bind must fill placeholder n with the
        // value for the n-th column listed. Adding a column means changing this list and the bind
        // calls together.
        return "INSERT OR REPLACE INTO `VideoDetail` (`id`,`eps`,`version`,`type_id`,`lockEps`,`category`,`pic`,`name`,`score`,`actor`,`director`,`subtitle`,`description`,`update_progress`,`sourcePlayList`,`isInFavorite`,`isInHistory`,`createHistoryTime`,`createFavoriteTime`,`watchedTimes`,`watchedEpisodePos`,`watchedSourceId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CommonVideoEntity entity) {
        // Numeric fields are bound directly with bindLong. Int values widen to long, so these need
        // no null check.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getEps());
        statement.bindLong(3, entity.getVersion());
        statement.bindLong(4, entity.getType_id());
        statement.bindLong(5, entity.getLockEps());
        statement.bindLong(6, entity.getCategory());
        // Each string field is bound as SQL NULL when absent, because bindString does not accept a
        // null value.
        if (entity.getPic() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPic());
        }
        if (entity.getName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getName());
        }
        if (entity.getScore() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getScore());
        }
        if (entity.getActor() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getActor());
        }
        if (entity.getDirector() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getDirector());
        }
        if (entity.getSubtitle() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getSubtitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDescription());
        }
        if (entity.getUpdate_progress() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getUpdate_progress());
        }
        // The play list is stored as the converter's text. If the converter returns null, the
        // column becomes NULL, not an empty string.
        final String _tmp = __playInfoConverter.toJson(entity.getSourcePlayList());
        if (_tmp == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp);
        }
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false.
        // getVideoDetailById reads any nonzero value back as true.
        final int _tmp_1 = entity.isInFavorite() ? 1 : 0;
        statement.bindLong(16, _tmp_1);
        final int _tmp_2 = entity.isInHistory() ? 1 : 0;
        statement.bindLong(17, _tmp_2);
        statement.bindLong(18, entity.getCreateHistoryTime());
        statement.bindLong(19, entity.getCreateFavoriteTime());
        statement.bindLong(20, entity.getWatchedTimes());
        statement.bindLong(21, entity.getWatchedEpisodePos());
        statement.bindLong(22, entity.getWatchedSourceId());
      }
    };
    this.__deletionAdapterOfCommonVideoEntity = new EntityDeletionOrUpdateAdapter<CommonVideoEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `VideoDetail` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CommonVideoEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfCommonVideoEntity = new EntityDeletionOrUpdateAdapter<CommonVideoEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With OR ABORT, new values that break a table constraint abort the statement and throw.
        // Placeholder 23 is the id in the WHERE clause. SET also writes id, using the same value,
        // so the row's key does not change.
        return "UPDATE OR ABORT `VideoDetail` SET `id` = ?,`eps` = ?,`version` = ?,`type_id` = ?,`lockEps` = ?,`category` = ?,`pic` = ?,`name` = ?,`score` = ?,`actor` = ?,`director` = ?,`subtitle` = ?,`description` = ?,`update_progress` = ?,`sourcePlayList` = ?,`isInFavorite` = ?,`isInHistory` = ?,`createHistoryTime` = ?,`createFavoriteTime` = ?,`watchedTimes` = ?,`watchedEpisodePos` = ?,`watchedSourceId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CommonVideoEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getEps());
        statement.bindLong(3, entity.getVersion());
        statement.bindLong(4, entity.getType_id());
        statement.bindLong(5, entity.getLockEps());
        statement.bindLong(6, entity.getCategory());
        if (entity.getPic() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPic());
        }
        if (entity.getName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getName());
        }
        if (entity.getScore() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getScore());
        }
        if (entity.getActor() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getActor());
        }
        if (entity.getDirector() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getDirector());
        }
        if (entity.getSubtitle() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getSubtitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getDescription());
        }
        if (entity.getUpdate_progress() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getUpdate_progress());
        }
        final String _tmp = __playInfoConverter.toJson(entity.getSourcePlayList());
        if (_tmp == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp);
        }
        final int _tmp_1 = entity.isInFavorite() ? 1 : 0;
        statement.bindLong(16, _tmp_1);
        final int _tmp_2 = entity.isInHistory() ? 1 : 0;
        statement.bindLong(17, _tmp_2);
        statement.bindLong(18, entity.getCreateHistoryTime());
        statement.bindLong(19, entity.getCreateFavoriteTime());
        statement.bindLong(20, entity.getWatchedTimes());
        statement.bindLong(21, entity.getWatchedEpisodePos());
        statement.bindLong(22, entity.getWatchedSourceId());
        // Uses the same id as placeholder 1. It selects which row is updated; if no row has that
        // id, nothing changes.
        statement.bindLong(23, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // acquire reuses this compiled statement when it is free, so the SQL is prepared once
        // rather than on every delete.
        final String _query = "DELETE FROM VideoDetail WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no WHERE clause, so it removes every row in the table.
        final String _query = "DELETE FROM VideoDetail";
        return _query;
      }
    };
  }

  @Override
  public void insertVideoDetail(final CommonVideoEntity videoDetailEntity) {
    // Room's guard that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The single insert runs in its own transaction. setTransactionSuccessful before
    // endTransaction commits it; an exception skips that call, so endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCommonVideoEntity.insert(videoDetailEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateVideoDetail(final CommonVideoEntity videoDetailEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the update and returns the number of rows changed. The count is dropped here,
      // so an id with no stored row passes without error.
      __updateAdapterOfCommonVideoEntity.handle(videoDetailEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertVideoDetail(final CommonVideoEntity videoDetailEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Follows the same insert-or-replace path as insertVideoDetail. A new id adds a row, and an
      // existing id has every column of its stored row replaced by the entity's values.
      __insertionAdapterOfCommonVideoEntity.insert(videoDetailEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteVideoDetail(final long id) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in the outer finally,
    // so it goes back for reuse whether the delete commits or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByIdStatement.acquire();
    int _argIndex = 1;
    // Placeholder 1 is the id in WHERE id=?. Deleting an id that is not stored changes no rows and
    // raises no error.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // The returned count of deleted rows is not used.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByIdStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Follows the same acquire, transaction and release order as deleteVideoDetail, with nothing
    // to bind.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllStatement.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllStatement.release(_stmt);
    }
  }

  @Override
  public CommonVideoEntity getVideoDetailById(final long id) {
    // Reads at most one entity: only the first row of the cursor is used, and null is returned
    // when no row matches.
    final String _sql = "SELECT * FROM VideoDetail WHERE id=?";
    // Takes a pooled query object sized for one argument. It must be released in the finally below
    // so it returns to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // Runs the query on __db without copying the cursor and with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name because SELECT * has no column order fixed in this code. A
      // column missing from the table throws here instead of letting the code read the wrong
      // field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEps = CursorUtil.getColumnIndexOrThrow(_cursor, "eps");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "type_id");
      final int _cursorIndexOfLockEps = CursorUtil.getColumnIndexOrThrow(_cursor, "lockEps");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfPic = CursorUtil.getColumnIndexOrThrow(_cursor, "pic");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final int _cursorIndexOfActor = CursorUtil.getColumnIndexOrThrow(_cursor, "actor");
      final int _cursorIndexOfDirector = CursorUtil.getColumnIndexOrThrow(_cursor, "director");
      final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfUpdateProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "update_progress");
      final int _cursorIndexOfSourcePlayList = CursorUtil.getColumnIndexOrThrow(_cursor, "sourcePlayList");
      final int _cursorIndexOfIsInFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isInFavorite");
      final int _cursorIndexOfIsInHistory = CursorUtil.getColumnIndexOrThrow(_cursor, "isInHistory");
      final int _cursorIndexOfCreateHistoryTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createHistoryTime");
      final int _cursorIndexOfCreateFavoriteTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createFavoriteTime");
      final int _cursorIndexOfWatchedTimes = CursorUtil.getColumnIndexOrThrow(_cursor, "watchedTimes");
      final int _cursorIndexOfWatchedEpisodePos = CursorUtil.getColumnIndexOrThrow(_cursor, "watchedEpisodePos");
      final int _cursorIndexOfWatchedSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "watchedSourceId");
      final CommonVideoEntity _result;
      // moveToFirst is false on an empty result, which leads to the null return below.
      if(_cursor.moveToFirst()) {
        _result = new CommonVideoEntity();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpEps;
        _tmpEps = _cursor.getInt(_cursorIndexOfEps);
        _result.setEps(_tmpEps);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _result.setVersion(_tmpVersion);
        final int _tmpType_id;
        _tmpType_id = _cursor.getInt(_cursorIndexOfTypeId);
        _result.setType_id(_tmpType_id);
        final int _tmpLockEps;
        _tmpLockEps = _cursor.getInt(_cursorIndexOfLockEps);
        _result.setLockEps(_tmpLockEps);
        final int _tmpCategory;
        _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        _result.setCategory(_tmpCategory);
        final String _tmpPic;
        // Each string column is checked with isNull first, so a SQL NULL maps to a null field.
        if (_cursor.isNull(_cursorIndexOfPic)) {
          _tmpPic = null;
        } else {
          _tmpPic = _cursor.getString(_cursorIndexOfPic);
        }
        _result.setPic(_tmpPic);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpScore;
        if (_cursor.isNull(_cursorIndexOfScore)) {
          _tmpScore = null;
        } else {
          _tmpScore = _cursor.getString(_cursorIndexOfScore);
        }
        _result.setScore(_tmpScore);
        final String _tmpActor;
        if (_cursor.isNull(_cursorIndexOfActor)) {
          _tmpActor = null;
        } else {
          _tmpActor = _cursor.getString(_cursorIndexOfActor);
        }
        _result.setActor(_tmpActor);
        final String _tmpDirector;
        if (_cursor.isNull(_cursorIndexOfDirector)) {
          _tmpDirector = null;
        } else {
          _tmpDirector = _cursor.getString(_cursorIndexOfDirector);
        }
        _result.setDirector(_tmpDirector);
        final String _tmpSubtitle;
        if (_cursor.isNull(_cursorIndexOfSubtitle)) {
          _tmpSubtitle = null;
        } else {
          _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        }
        _result.setSubtitle(_tmpSubtitle);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        _result.setDescription(_tmpDescription);
        final String _tmpUpdate_progress;
        if (_cursor.isNull(_cursorIndexOfUpdateProgress)) {
          _tmpUpdate_progress = null;
        } else {
          _tmpUpdate_progress = _cursor.getString(_cursorIndexOfUpdateProgress);
        }
        _result.setUpdate_progress(_tmpUpdate_progress);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSourcePlayList)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSourcePlayList);
        }
        // The raw text, or null, goes straight to the converter. What a NULL column becomes in the
        // entity depends on fromJson.
        _result.setSourcePlayList(__playInfoConverter.fromJson(_tmp));
        final boolean _tmpIsInFavorite;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsInFavorite);
        // Any nonzero stored value counts as true, matching the 1 and 0 written by the adapters.
        // For example, 1 gives true and 0 gives false.
        _tmpIsInFavorite = _tmp_1 != 0;
        _result.setInFavorite(_tmpIsInFavorite);
        final boolean _tmpIsInHistory;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsInHistory);
        _tmpIsInHistory = _tmp_2 != 0;
        _result.setInHistory(_tmpIsInHistory);
        final long _tmpCreateHistoryTime;
        _tmpCreateHistoryTime = _cursor.getLong(_cursorIndexOfCreateHistoryTime);
        _result.setCreateHistoryTime(_tmpCreateHistoryTime);
        final long _tmpCreateFavoriteTime;
        _tmpCreateFavoriteTime = _cursor.getLong(_cursorIndexOfCreateFavoriteTime);
        _result.setCreateFavoriteTime(_tmpCreateFavoriteTime);
        final long _tmpWatchedTimes;
        _tmpWatchedTimes = _cursor.getLong(_cursorIndexOfWatchedTimes);
        _result.setWatchedTimes(_tmpWatchedTimes);
        final int _tmpWatchedEpisodePos;
        _tmpWatchedEpisodePos = _cursor.getInt(_cursorIndexOfWatchedEpisodePos);
        _result.setWatchedEpisodePos(_tmpWatchedEpisodePos);
        final int _tmpWatchedSourceId;
        _tmpWatchedSourceId = _cursor.getInt(_cursorIndexOfWatchedSourceId);
        _result.setWatchedSourceId(_tmpWatchedSourceId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both happen even if a read above
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getAllVideoIds() {
    // Returns one entry for each row. An empty table gives an empty list, never null.
    final String _sql = "SELECT id FROM VideoDetail";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Capacity is set to the row count, so the list does not grow while it fills.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // Column 0 is the only column in this projection. A NULL id becomes a null element rather
        // than 0.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty: this class needs no converter type supplied from outside, because it creates its
    // converter as a field.
    return Collections.emptyList();
  }
}
