/*
 * Stores and reads watch-history rows in HistoryTable for the HistoryDao interface, using the one
 * RoomDatabase held in __db. The constructor builds four reusable statements: an
 * insert-or-replace, an update keyed on videoId, a delete by videoId and a delete of every row.
 * Each write runs inside its own transaction, which is committed only if the statement finishes.
 * Each read binds its arguments into a pooled query, maps cursor rows onto HistoryEntity objects
 * and frees the cursor and the query in finally. The episode list is written as text from
 * episodeListConverter.toJson and read back with fromJson.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.obleza.webplayer.db.entity.HistoryEntity;

import app.converter.VideoEpisodeConverter;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryDaoImpl implements HistoryDao {
  // Database that every adapter and statement below is bound to; it also opens and closes the
  // transaction around each write.
  public final RoomDatabase __db;

  // Writes a whole HistoryEntity as one row. Because of OR REPLACE, if the new row clashes with an
  // existing row on a unique or primary-key constraint, the old row is deleted and replaced rather
  // than the insert failing.
  public final androidx.room.EntityInsertionAdapter<HistoryEntity> __insertionAdapterOfHistoryEntity;

  // One converter instance is shared by the insert and update binders and by both read paths, so
  // stored and loaded episode lists always go through the same conversion.
  public final VideoEpisodeConverter episodeListConverter = new VideoEpisodeConverter();

  // Rewrites every column of the row whose videoId matches the entity's; handle() reports how many
  // rows changed, and update() returns that count.
  public final androidx.room.EntityDeletionOrUpdateAdapter<HistoryEntity> __updateAdapterOfHistoryEntity;

  // The statement is compiled once and lent out through acquire/release, so repeated deletes reuse
  // it instead of preparing new SQL each time.
  public final SharedSQLiteStatement __preparedStmtOfDeleteByVideoId;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public HistoryDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryEntity = new androidx.room.EntityInsertionAdapter<HistoryEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR REPLACE INTO `HistoryTable` (`videoId`,`updateTime`,`watchedTime`,`watchedEpisodePos`,`watchedSourceId`,`name`,`pic`,`episodeList`,`skitsStatus`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final androidx.sqlite.db.SupportSQLiteStatement statement, @NonNull final HistoryEntity entity) {
        // Bind positions follow the column order in createQuery; changing the order on one side
        // without the other would put values into the wrong columns.
        statement.bindLong(1, entity.getVideoId());
        statement.bindLong(2, entity.getUpdateTime());
        statement.bindLong(3, entity.getWatchedTime());
        statement.bindLong(4, entity.getWatchedEpisodePos());
        statement.bindLong(5, entity.getWatchedSourceId());
        // name and pic may be null, so a null goes through bindNull and only a real value goes
        // through bindString.
        if (entity.getName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getName());
        }
        if (entity.getPic() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPic());
        }
        // The episode list is stored as the converter's text form; when toJson returns null, the
        // column is set to SQL NULL.
        final String _tmp = episodeListConverter.toJson(entity.getEpisodeList());
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp);
        }
        statement.bindLong(9, entity.getSkitsStatus());
      }
    };
    this.__updateAdapterOfHistoryEntity = new androidx.room.EntityDeletionOrUpdateAdapter<HistoryEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE OR REPLACE `HistoryTable` SET `videoId` = ?,`updateTime` = ?,`watchedTime` = ?,`watchedEpisodePos` = ?,`watchedSourceId` = ?,`name` = ?,`pic` = ?,`episodeList` = ?,`skitsStatus` = ? WHERE `videoId` = ?";
      }

      @Override
      public void bind(@NonNull final androidx.sqlite.db.SupportSQLiteStatement statement, @NonNull final HistoryEntity entity) {
        statement.bindLong(1, entity.getVideoId());
        statement.bindLong(2, entity.getUpdateTime());
        statement.bindLong(3, entity.getWatchedTime());
        statement.bindLong(4, entity.getWatchedEpisodePos());
        statement.bindLong(5, entity.getWatchedSourceId());
        if (entity.getName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getName());
        }
        if (entity.getPic() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPic());
        }
        final String _tmp = episodeListConverter.toJson(entity.getEpisodeList());
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp);
        }
        statement.bindLong(9, entity.getSkitsStatus());
        // Position 10 fills the WHERE clause. It uses the same getVideoId as position 1, so the
        // key column keeps its current value. An entity whose videoId has no row changes nothing,
        // and handle() returns 0.
        statement.bindLong(10, entity.getVideoId());
      }
    };
    this.__preparedStmtOfDeleteByVideoId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The only value that changes between calls is the id, which deleteByVideoId binds to the
        // single placeholder.
        final String _query = "DELETE FROM HistoryTable WHERE videoId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM HistoryTable";
        return _query;
      }
    };
  }

  @Override
  public void insert(final HistoryEntity entity) {
    // Refuses a call from a coroutine that inherited a suspending transaction, then wraps the
    // insert in its own transaction. If insert throws, setTransactionSuccessful is skipped and
    // endTransaction rolls the write back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistoryEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final HistoryEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count is read inside the transaction and returned after the commit in finally: 0 when
      // no row has that videoId.
      final int _result = __updateAdapterOfHistoryEntity.handle(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByVideoId(final long videoId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts. The outer finally
    // returns it to the pool even when the delete or the transaction throws.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByVideoId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, videoId);
    try {
      __db.beginTransaction();
      try {
        // An id with no row deletes nothing and raises no error; the affected-row count is
        // ignored.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByVideoId.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Uses the same acquire, transaction and release nesting as deleteByVideoId, with no argument
    // to bind.
    final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public HistoryEntity getByVideoId(final long videoId) {
    final String _sql = "SELECT * FROM HistoryTable WHERE videoId=?";
    // Takes a pooled query object sized for one argument; release() in the finally block hands it
    // back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read. The lookup throws if
      // a column is missing, so a changed schema fails here instead of reading wrong data.
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfWatchedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "watchedTime");
      final int _cursorIndexOfWatchedEpisodePos = CursorUtil.getColumnIndexOrThrow(_cursor, "watchedEpisodePos");
      final int _cursorIndexOfWatchedSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "watchedSourceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPic = CursorUtil.getColumnIndexOrThrow(_cursor, "pic");
      final int _cursorIndexOfEpisodeList = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeList");
      final int _cursorIndexOfSkitsStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "skitsStatus");
      final HistoryEntity _result;
      // Only the first row is read. With no matching row, for example a videoId 42 that was never
      // inserted, the method returns null.
      if (_cursor.moveToFirst()) {
        _result = new HistoryEntity();
        _result.setVideoId(_cursor.getLong(_cursorIndexOfVideoId));
        _result.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
        _result.setWatchedTime(_cursor.getLong(_cursorIndexOfWatchedTime));
        _result.setWatchedEpisodePos(_cursor.getInt(_cursorIndexOfWatchedEpisodePos));
        _result.setWatchedSourceId(_cursor.getInt(_cursorIndexOfWatchedSourceId));
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpPic;
        if (_cursor.isNull(_cursorIndexOfPic)) {
          _tmpPic = null;
        } else {
          _tmpPic = _cursor.getString(_cursorIndexOfPic);
        }
        _result.setPic(_tmpPic);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfEpisodeList)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfEpisodeList);
        }
        // The stored text, or null when the column is NULL, is turned back into the episode list
        // by the same converter used for writing.
        _result.setEpisodeList(episodeListConverter.fromJson(_tmp));
        _result.setSkitsStatus(_cursor.getInt(_cursorIndexOfSkitsStatus));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<HistoryEntity> getAll() {
    // Rows come back newest first: stored updateTime values 100, 300 and 200 are returned in the
    // order 300, 200, 100.
    final String _sql = "SELECT * FROM HistoryTable ORDER BY updateTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfWatchedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "watchedTime");
      final int _cursorIndexOfWatchedEpisodePos = CursorUtil.getColumnIndexOrThrow(_cursor, "watchedEpisodePos");
      final int _cursorIndexOfWatchedSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "watchedSourceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPic = CursorUtil.getColumnIndexOrThrow(_cursor, "pic");
      final int _cursorIndexOfEpisodeList = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeList");
      final int _cursorIndexOfSkitsStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "skitsStatus");
      // The list is presized to the cursor's row count; an empty table gives an empty list, never
      // null.
      final List<HistoryEntity> _result = new ArrayList<HistoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HistoryEntity _item;
        _item = new HistoryEntity();
        _item.setVideoId(_cursor.getLong(_cursorIndexOfVideoId));
        _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
        _item.setWatchedTime(_cursor.getLong(_cursorIndexOfWatchedTime));
        _item.setWatchedEpisodePos(_cursor.getInt(_cursorIndexOfWatchedEpisodePos));
        _item.setWatchedSourceId(_cursor.getInt(_cursorIndexOfWatchedSourceId));
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpPic;
        if (_cursor.isNull(_cursorIndexOfPic)) {
          _tmpPic = null;
        } else {
          _tmpPic = _cursor.getString(_cursorIndexOfPic);
        }
        _item.setPic(_tmpPic);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfEpisodeList)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfEpisodeList);
        }
        _item.setEpisodeList(episodeListConverter.fromJson(_tmp));
        _item.setSkitsStatus(_cursor.getInt(_cursorIndexOfSkitsStatus));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The empty list means the database builder does not need to be given any converter instances
  // for this DAO; the converter above is created as a field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
