/*
 * Stores and reads play-list rows of the WebPlayListEntity table through the RoomDatabase passed
 * to the constructor. Inserts go through an insertion adapter that binds an entity's six fields
 * into one INSERT OR REPLACE. Reads turn each cursor row back into a new entity. Deletes reuse two
 * shared prepared statements. Every write opens and ends its own transaction, and every method
 * first asserts that it is not inside a suspending transaction.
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

import com.obleza.webplayer.db.entity.WebPlayListEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for WebPlayListEntity. Every column is a plain value, so no converter is needed.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WebPlayListDaoImpl implements WebPlayListDao {
  // The one database that all statements, queries and transactions below run on.
  private final RoomDatabase __db;

  // Used only by insert; its bind fills the statement that createQuery defines.
  private final EntityInsertionAdapter<WebPlayListEntity> __insertionAdapterOfWebPlayListEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WebPlayListDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWebPlayListEntity = new EntityInsertionAdapter<WebPlayListEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) binds an _id of 0 as NULL, so a new record gets a generated key.
        return "INSERT OR REPLACE INTO `WebPlayListEntity` (`_id`,`videoName`,`url`,`playTime`,`size`,`type`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WebPlayListEntity entity) {
        // Indexes must follow the column list of createQuery: 1 _id, 2 videoName, 3 url, 4
        // playTime, 5 size, 6 type.
        statement.bindLong(1, entity.get_id());
        // The string columns may be null, and bindString rejects null, so a null name is bound as
        // SQL NULL instead.
        if (entity.getVideoName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getVideoName());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUrl());
        }
        // playTime, size and type are primitives, so they are bound without a null check.
        statement.bindLong(4, entity.getPlayTime());
        statement.bindLong(5, entity.getSize());
        statement.bindLong(6, entity.getType());
      }
    };
    // acquire hands out the one compiled DELETE while it is free, so each use must hand it back
    // with release in a finally block.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM WebPlayListEntity WHERE _id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM WebPlayListEntity";
        return _query;
      }
    };
  }

  @Override
  public long insert(final WebPlayListEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned value is the row id of the written row, which is how a caller learns the key
      // given to an entity inserted with _id 0.
      final long _result = __insertionAdapterOfWebPlayListEntity.insertAndReturnId(entity);
      // Without this call, the endTransaction in the finally block rolls the insert back, for
      // example when binding throws.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WebPlayListEntity> queryByCategory(final int type) {
    // Newest play first: two rows of the given type with playTime 300 and 100 come back in that
    // order.
    final String _sql = "SELECT * FROM WebPlayListEntity WHERE type=? ORDER BY playTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up once before the loop; a missing column throws here instead of
      // reading the wrong field.
      final int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfVideoName = CursorUtil.getColumnIndexOrThrow(_cursor, "videoName");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfPlayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "playTime");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      // Presized to the row count; when no row matches, an empty list is returned, not null.
      final List<WebPlayListEntity> _result = new ArrayList<WebPlayListEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WebPlayListEntity _item = new WebPlayListEntity();
        _item.set_id(_cursor.getLong(_cursorIndexOf_id));
        // The isNull checks keep SQL NULL as Java null for the two string fields.
        _item.setVideoName(_cursor.isNull(_cursorIndexOfVideoName) ? null : _cursor.getString(_cursorIndexOfVideoName));
        _item.setUrl(_cursor.isNull(_cursorIndexOfUrl) ? null : _cursor.getString(_cursorIndexOfUrl));
        _item.setPlayTime(_cursor.getLong(_cursorIndexOfPlayTime));
        _item.setSize(_cursor.getLong(_cursorIndexOfSize));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, and both happen even if mapping
      // a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired outside the try, and the outer finally returns it even if
    // beginTransaction fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // An id that matches no row deletes nothing and raises no error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Takes no argument, so every row of the table is removed in one transaction.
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
