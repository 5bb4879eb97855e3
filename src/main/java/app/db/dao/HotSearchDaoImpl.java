/*
 * Persists HotSearchEntity in hotSearchTable, storing its data list as JSON text through
 * HotSearchItemConverter on writes and parsing it back on reads. insert, update and clearAll each
 * run inside a transaction on the shared RoomDatabase. clearAll also acquires and releases a
 * reusable DELETE statement around the call. getHotSearch maps at most one row back into an
 * entity, and gives null when the table is empty.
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

import app.converter.HotSearchItemConverter;

import com.obleza.webplayer.db.entity.HotSearchEntity;
import com.obleza.webplayer.network.response.HotSearchItemResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HotSearchDaoImpl implements HotSearchDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HotSearchEntity> __insertionAdapterOfHotSearchEntity;

  private final EntityDeletionOrUpdateAdapter<HotSearchEntity> __updateAdapterOfHotSearchEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Used by both write adapters and by getHotSearch. What it produces is exactly what the data
  // column holds.
  private final HotSearchItemConverter converter = new HotSearchItemConverter();

  public HotSearchDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHotSearchEntity = new EntityInsertionAdapter<HotSearchEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) writes an _id of 0 as NULL, which lets SQLite choose the key when _id is an
        // integer primary key. Any other id is written unchanged, and OR REPLACE then overwrites a
        // row that holds that id.
        return "INSERT OR REPLACE INTO `hotSearchTable` (`_id`,`data`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final HotSearchEntity value) {
        stmt.bindLong(1, value._id);
        final String _tmp = HotSearchDaoImpl.this.converter.toJson(value.data);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
      }
    };
    this.__updateAdapterOfHotSearchEntity = new EntityDeletionOrUpdateAdapter<HotSearchEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SET and WHERE both receive value._id, so the row keeps its id and only data changes. An
        // entity with _id 0 matches only a stored row whose id is 0.
        return "UPDATE OR REPLACE `hotSearchTable` SET `_id` = ?,`data` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final HotSearchEntity value) {
        stmt.bindLong(1, value._id);
        final String _tmp = HotSearchDaoImpl.this.converter.toJson(value.data);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // The third placeholder is the WHERE key. If no row has that id, nothing changes and
        // update returns 0.
        stmt.bindLong(3, value._id);
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM hotSearchTable";
        return _query;
      }
    };
  }

  @Override
  public void insert(final HotSearchEntity data) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfHotSearchEntity.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final HotSearchEntity data) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle reports the rows whose _id matched, so the result is 0 when the id is not stored.
      _total +=__updateAdapterOfHotSearchEntity.handle(data);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement must be handed back even when the delete throws, which is why release
    // sits in the outer finally.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public HotSearchEntity getHotSearch() {
    final String _sql = "SELECT * FROM hotSearchTable";
    // No placeholders, because the query has no filter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final HotSearchEntity _result;
      // Only the first row becomes an entity. An empty table returns null.
      if(_cursor.moveToFirst()) {
        _result = new HotSearchEntity();
        final long _tmp_id;
        _tmp_id = _cursor.getLong(_cursorIndexOf_id);
        _result._id = _tmp_id;
        final String _tmpData;
        // A NULL data column goes to fromJson as null rather than being read as text.
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        final ArrayList<HotSearchItemResponse> _tmpData_1 = this.converter.fromJson(_tmpData);
        _result.data = _tmpData_1;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed first, then the pooled query is released.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty, because the converter used here is a field this class builds itself.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
