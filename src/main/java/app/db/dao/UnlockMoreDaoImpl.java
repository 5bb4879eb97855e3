/*
 * Persists UnlockMoreEntity in the unlockMore table, turning its data field into JSON text with
 * DebLockingMoreConverter on writes and back on reads. insert, update and clearAll each wrap their
 * statement in a transaction on the shared RoomDatabase. clearAll also acquires and releases a
 * reusable DELETE statement. getUnlockMore returns the first stored row as an entity, or null when
 * the table is empty.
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

import app.converter.DebLockingMoreConverter;

import com.obleza.webplayer.db.entity.UnlockMoreEntity;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UnlockMoreDaoImpl implements UnlockMoreDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UnlockMoreEntity> __insertionAdapterOfUnlockMoreEntity;

  private final EntityDeletionOrUpdateAdapter<UnlockMoreEntity> __updateAdapterOfUnlockMoreEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Shared by both write adapters and by getUnlockMore for the data column.
  private final DebLockingMoreConverter converter = new DebLockingMoreConverter();

  public UnlockMoreDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUnlockMoreEntity = new EntityInsertionAdapter<UnlockMoreEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // _id is bound as given, with no nullif. An entity with _id 0 is therefore written with id
        // 0, and under OR REPLACE it overwrites a row already holding that id when _id is a key.
        return "INSERT OR REPLACE INTO `unlockMore` (`_id`,`data`) VALUES (?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final UnlockMoreEntity value) {
        stmt.bindLong(1, value._id);
        final String _tmp = UnlockMoreDaoImpl.this.converter.toJson(value.data);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
      }
    };
    this.__updateAdapterOfUnlockMoreEntity = new EntityDeletionOrUpdateAdapter<UnlockMoreEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SET and WHERE both take value._id, so the id never changes and only data is rewritten.
        return "UPDATE OR REPLACE `unlockMore` SET `_id` = ?,`data` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final UnlockMoreEntity value) {
        stmt.bindLong(1, value._id);
        final String _tmp = UnlockMoreDaoImpl.this.converter.toJson(value.data);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // Fills the WHERE placeholder. An id with no stored row leaves the table unchanged, and
        // update returns 0.
        stmt.bindLong(3, value._id);
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM unlockMore";
        return _query;
      }
    };
  }

  @Override
  public void insert(final UnlockMoreEntity data) {
    __db.assertNotSuspendingTransaction();
    // An exception from the insert skips setTransactionSuccessful, so endTransaction in finally
    // rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUnlockMoreEntity.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final UnlockMoreEntity data) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // Adds the count of rows whose _id matched, so the method returns 0 when none did.
      _total +=__updateAdapterOfUnlockMoreEntity.handle(data);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // Borrowed statement; release in the outer finally returns it even if the delete throws.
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
  public UnlockMoreEntity getUnlockMore() {
    final String _sql = "SELECT * FROM unlockMore";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final UnlockMoreEntity _result;
      // Maps only the first row. No rows gives null.
      if(_cursor.moveToFirst()) {
        _result = new UnlockMoreEntity();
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
        _result.data = this.converter.fromJson(_tmpData);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor before handing the pooled query back.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty, because the only converter here is a field this class creates itself.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
