/*
 * Implements FavoriteDao over a RoomDatabase. The constructor builds one insertion adapter and one
 * reusable delete statement. insert and deleteByVideoId each run inside a transaction that commits
 * only once the statement finishes. countByVideoId, queryFavorite and getAll open a cursor
 * directly and map its rows. Text columns carry NULL through both writing and reading, while the
 * numeric columns are always bound and read as numbers.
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

import com.obleza.webplayer.db.entity.FavoriteEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for FavoriteTable. Every column is a plain value, so no converter is needed.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FavoriteDaoImpl implements FavoriteDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FavoriteEntity> __insertionAdapterOfFavoriteEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByVideoId;

  public FavoriteDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavoriteEntity = new EntityInsertionAdapter<FavoriteEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // All six columns are written. With OR REPLACE, saving a favorite whose key already exists
        // overwrites the old row, including its updateTime, and that moves it in getAll's order.
        return "INSERT OR REPLACE INTO `FavoriteTable` (`videoId`,`updateTime`,`name`,`pic`,`description`,`skitsStatus`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FavoriteEntity entity) {
        statement.bindLong(1, entity.getVideoId());
        statement.bindLong(2, entity.getUpdateTime());
        // Each nullable text field is bound with bindNull when it is null, because bindString does
        // not accept a null value.
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getPic() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPic());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDescription());
        }
        // skitsStatus is a primitive number, so it is bound directly with no null check.
        statement.bindLong(6, entity.getSkitsStatus());
      }
    };
    // The delete statement is compiled once and shared. acquire and release in deleteByVideoId
    // hand it out and take it back.
    this.__preparedStmtOfDeleteByVideoId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM FavoriteTable WHERE videoId=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final FavoriteEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavoriteEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByVideoId(final long videoId) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction opens. The outer finally returns it with
    // release even if the delete throws, so later deletes can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByVideoId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, videoId);
    try {
      __db.beginTransaction();
      try {
        // Deleting a videoId that is not stored changes no rows and is not an error.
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
  public long countByVideoId(final long videoId) {
    final String _sql = "SELECT count(*) FROM FavoriteTable WHERE videoId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // count(*) with no GROUP BY always yields exactly one row, so the 0L branch only guards
      // against an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long queryFavorite(final long videoId) {
    final String _sql = "SELECT videoId FROM FavoriteTable WHERE videoId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // No row, or a NULL value, gives null.
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        // The stored id is boxed into a Long, so a found favorite returns the same number the
        // caller passed in.
        _result = _cursor.getLong(0);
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
  public List<FavoriteEntity> getAll() {
    final String _sql = "SELECT * FROM FavoriteTable ORDER BY updateTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up by name once, before the loop. A missing column throws here
      // rather than letting the loop read the wrong slot.
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPic = CursorUtil.getColumnIndexOrThrow(_cursor, "pic");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfSkitsStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "skitsStatus");
      // The list is presized to the row count. An empty table gives an empty list, never null.
      final List<FavoriteEntity> _result = new ArrayList<FavoriteEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row in the query's
      // updateTime-descending order.
      while (_cursor.moveToNext()) {
        final FavoriteEntity _item = new FavoriteEntity();
        _item.setVideoId(_cursor.getLong(_cursorIndexOfVideoId));
        _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
        // Each text column is checked with isNull so that a stored NULL stays null on the entity
        // instead of being read as a string.
        _item.setName(_cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName));
        _item.setPic(_cursor.isNull(_cursorIndexOfPic) ? null : _cursor.getString(_cursorIndexOfPic));
        _item.setDescription(_cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription));
        // skitsStatus is read as an int, matching the int setter.
        _item.setSkitsStatus(_cursor.getInt(_cursorIndexOfSkitsStatus));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty, because every column maps to a plain value or a String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
