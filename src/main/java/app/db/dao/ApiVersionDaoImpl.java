/*
 * Implements ApiVersionDao over a RoomDatabase. The constructor builds two statement adapters
 * once, and they back insert and update. Writes run inside a transaction that commits only after
 * the statement returns. getByType runs a one-argument query and maps only the first row. Every
 * method first asserts that it is not running inside a suspending transaction.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obleza.webplayer.db.entity.ApiVersionEntity;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO for ApiVersionTable: the type key and its version, both plain numbers.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ApiVersionDaoImpl implements ApiVersionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ApiVersionEntity> __insertionAdapterOfApiVersionEntity;

  private final EntityDeletionOrUpdateAdapter<ApiVersionEntity> __updateAdapterOfApiVersionEntity;

  public ApiVersionDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApiVersionEntity = new EntityInsertionAdapter<ApiVersionEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means that when a row with the same key already exists, the old row is
        // overwritten rather than the insert failing.
        return "INSERT OR REPLACE INTO `ApiVersionTable` (`type`,`version`) VALUES (?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ApiVersionEntity entity) {
        statement.bindLong(1, entity.type);
        statement.bindLong(2, entity.version);
      }
    };
    this.__updateAdapterOfApiVersionEntity = new EntityDeletionOrUpdateAdapter<ApiVersionEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The statement keeps OR REPLACE, so a conflict on a unique column during the update
        // replaces the row instead of aborting.
        return "UPDATE OR REPLACE `ApiVersionTable` SET `type` = ?,`version` = ? WHERE `type` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ApiVersionEntity entity) {
        // type is bound twice: once as the new value and once in the WHERE clause. The row matched
        // is therefore the one with the entity's own type, and that type stays unchanged.
        statement.bindLong(1, entity.type);
        statement.bindLong(2, entity.version);
        statement.bindLong(3, entity.type);
      }
    };
  }

  @Override
  public void insert(final ApiVersionEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfApiVersionEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final ApiVersionEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed. It is 0 when no row has this type, since an
      // UPDATE never creates a row.
      final int _result = __updateAdapterOfApiVersionEntity.handle(entity);
      // Success is marked before endTransaction so the write commits. If handle throws, this line
      // is skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ApiVersionEntity getByType(final int type) {
    final String _sql = "SELECT * FROM ApiVersionTable WHERE type=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final ApiVersionEntity _result;
      // Only the first row is read. With no match the result is null, not an empty entity.
      if (_cursor.moveToFirst()) {
        _result = new ApiVersionEntity();
        _result.type = _cursor.getInt(_cursorIndexOfType);
        _result.version = _cursor.getLong(_cursorIndexOfVersion);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query statement released in finally, so both are freed
      // even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty, because every column is a plain number and needs no type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
