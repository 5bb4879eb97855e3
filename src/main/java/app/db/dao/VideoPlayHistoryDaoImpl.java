/*
 * Implements VideoPlayHistoryDao against VideoPlayHistoryTable, whose columns are a video id and
 * its episode list. __videoEpisodeConverter turns the episode list into text on insert and parses
 * it back on read. The insert statement and both delete statements are built once in the
 * constructor and reused, and each write runs in its own transaction on __db. The lookup takes a
 * pooled query on each call and releases it together with the cursor.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.converter.VideoEpisodeConverter;

import com.obleza.webplayer.db.entity.VideoPlayHistoryEntity;

import java.util.Collections;
import java.util.List;

public final class VideoPlayHistoryDaoImpl implements VideoPlayHistoryDao {
  // Stores the episode list as a single text column.
  public final VideoEpisodeConverter __videoEpisodeConverter = new VideoEpisodeConverter();

  public final RoomDatabase __db;

  public final EntityInsertionAdapter<VideoPlayHistoryEntity> __insertionAdapterOfVideoPlayHistoryEntity;

  public final SharedSQLiteStatement __preparedStmtOfDeleteByVideoId;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public VideoPlayHistoryDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoPlayHistoryEntity = new EntityInsertionAdapter<VideoPlayHistoryEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder 1 is videoId and placeholder 2 is the episode list text. OR REPLACE means a
        // row whose key clashes is replaced instead of making the insert fail.
        return "INSERT OR REPLACE INTO `VideoPlayHistoryTable` (`videoId`,`episodeList`) VALUES (?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VideoPlayHistoryEntity entity) {
        statement.bindLong(1, entity.getVideoId());
        // A null result from the converter is stored as SQL NULL, since bindString does not accept
        // null.
        final String _tmp = __videoEpisodeConverter.toJson(entity.getEpisodeList());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteByVideoId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM VideoPlayHistoryTable WHERE videoId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM VideoPlayHistoryTable";
        return _query;
      }
    };
  }

  @Override
  public void insert(final VideoPlayHistoryEntity entity) {
    __db.assertNotSuspendingTransaction();
    // Calling setTransactionSuccessful before endTransaction commits the insert. If the insert
    // throws, endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVideoPlayHistoryEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByVideoId(final long videoId) {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in the outer finally, so the shared statement
    // goes back for reuse whether the delete commits or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByVideoId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, videoId);
    try {
      __db.beginTransaction();
      try {
        // Removes every row with this videoId. An unknown id removes nothing and is not an error.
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
    // Uses the same acquire, transaction and release order as deleteByVideoId, with no argument to
    // bind.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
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
  public VideoPlayHistoryEntity getByVideoId(final long videoId) {
    // Returns the first matching row as an entity, or null when no row matches.
    final String _sql = "SELECT * FROM VideoPlayHistoryTable WHERE videoId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      // Both columns are found by name, and a column missing from the result throws here.
      final int _cursorIndexOfEpisodeList = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeList");
      final VideoPlayHistoryEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new VideoPlayHistoryEntity();
        final long _tmpVideoId;
        _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
        _result.setVideoId(_tmpVideoId);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfEpisodeList)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfEpisodeList);
        }
        // The stored text, null included, is passed to the converter, so the resulting list
        // depends on fromJson.
        _result.setEpisodeList(__videoEpisodeConverter.fromJson(_tmp));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and returns the pooled query, even if reading a column above threw.
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty: this class needs no converter type supplied from outside, because its converter is
    // created as a field.
    return Collections.emptyList();
  }
}
