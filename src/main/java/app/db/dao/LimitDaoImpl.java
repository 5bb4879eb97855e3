/*
 * Saves and loads LimitEntity in limitTable. The int fields mv, abc and news go straight to
 * integer columns, and the boolean ip is stored as 1 or 0. The limit and av fields become JSON
 * text through two separate converters. insert and deleteAll each run in their own transaction on
 * the shared database. getLimit rebuilds at most one entity from the first row, applying the same
 * conversions in reverse. A stored row is changed through insert, whose OR REPLACE overwrites a
 * row that clashes on a key.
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

import app.converter.ApiInfoConverter;
import app.converter.LimitConverter;

import com.obleza.webplayer.db.entity.LimitEntity;
import com.obleza.webplayer.network.response.ApiInfoResponse;
import com.obleza.webplayer.network.response.LimitContentResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LimitDaoImpl implements LimitDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LimitEntity> __insertionAdapterOfLimitEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Converts the limit field, a LimitContentResponse, to and from its JSON column.
  private final LimitConverter limitConverter = new LimitConverter();

  // Converts the av list of ApiInfoResponse to and from its JSON column.
  private final ApiInfoConverter avConverter = new ApiInfoConverter();

  public LimitDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLimitEntity = new EntityInsertionAdapter<LimitEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // LIMIT is an SQL keyword, so the column name is quoted in backticks. nullif(?, 0) writes
        // an _id of 0 as NULL, and any other id is written as given.
        return "INSERT OR REPLACE INTO `limitTable` (`_id`,`mv`,`abc`,`ip`,`news`,`limit`,`av`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final LimitEntity value) {
        stmt.bindLong(1, value._id);
        stmt.bindLong(2, value.mv);
        stmt.bindLong(3, value.abc);
        final int _tmp;
        // SQLite has no boolean type, so ip is stored as 1 for true and 0 for false.
        _tmp = value.ip ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.news);
        // Each JSON column binds NULL when its converter returns null: placeholder 6 for limit and
        // 7 for av.
        final String _tmp_1 = LimitDaoImpl.this.limitConverter.toJson(value.limit);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        final String _tmp_2 = LimitDaoImpl.this.avConverter.toJson(value.av);
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM limitTable";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LimitEntity adContent) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, the transaction is never marked successful, and endTransaction in
    // finally rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLimitEntity.insert(adContent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LimitEntity getLimit() {
    final String _sql = "SELECT * FROM limitTable";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by column name, so column order in the table does not matter. A
      // missing column throws before any row is read.
      final int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfMv = CursorUtil.getColumnIndexOrThrow(_cursor, "mv");
      final int _cursorIndexOfAbc = CursorUtil.getColumnIndexOrThrow(_cursor, "abc");
      final int _cursorIndexOfIp = CursorUtil.getColumnIndexOrThrow(_cursor, "ip");
      final int _cursorIndexOfNews = CursorUtil.getColumnIndexOrThrow(_cursor, "news");
      final int _cursorIndexOfLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "limit");
      final int _cursorIndexOfAv = CursorUtil.getColumnIndexOrThrow(_cursor, "av");
      final LimitEntity _result;
      // Only the first row is mapped. An empty table gives null.
      if(_cursor.moveToFirst()) {
        _result = new LimitEntity();
        final long _tmp_id;
        _tmp_id = _cursor.getLong(_cursorIndexOf_id);
        _result._id = _tmp_id;
        final int _tmpMv;
        _tmpMv = _cursor.getInt(_cursorIndexOfMv);
        _result.mv = _tmpMv;
        final int _tmpAbc;
        _tmpAbc = _cursor.getInt(_cursorIndexOfAbc);
        _result.abc = _tmpAbc;
        final boolean _tmpIp;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIp);
        // Any nonzero value reads as true, so a stored 1 becomes true and 0 becomes false.
        _tmpIp = _tmp != 0;
        _result.ip = _tmpIp;
        final int _tmpNews;
        _tmpNews = _cursor.getInt(_cursorIndexOfNews);
        _result.news = _tmpNews;
        final String _tmpLimit;
        // NULL text columns are handed to their converters as null rather than being read as
        // strings. The same applies to av below.
        if (_cursor.isNull(_cursorIndexOfLimit)) {
          _tmpLimit = null;
        } else {
          _tmpLimit = _cursor.getString(_cursorIndexOfLimit);
        }
        final LimitContentResponse _tmpLimit_1 = this.limitConverter.fromJson(_tmpLimit);
        _result.limit = _tmpLimit_1;
        final String _tmpAv;
        if (_cursor.isNull(_cursorIndexOfAv)) {
          _tmpAv = null;
        } else {
          _tmpAv = _cursor.getString(_cursorIndexOfAv);
        }
        final ArrayList<ApiInfoResponse> _tmpAv_1 = this.avConverter.fromJson(_tmpAv);
        _result.av = _tmpAv_1;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared DELETE statement is handed back in the outer finally, even when the delete
    // throws.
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

  // Empty, because both converters are fields this class constructs itself.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
