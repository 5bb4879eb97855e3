/*
 * Carries out each AdDao call on the adContent table with SQL bound by hand. The insert and update
 * adapters share bindAd for the seven columns, and every read builds its objects through readAd.
 * Each write runs inside a transaction, and every statement and cursor is released in a finally
 * block. One AdConfigConverter turns adInfo into JSON text in bindAd and back in readAd, so those
 * two directions must stay symmetric.
 */
package dao;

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

import app.converter.AdConfigConverter;

import model.AdInfo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for adContent. The platform configs of a slot are stored as JSON text in adInfo through
 * AdConfigConverter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AdDao_Impl implements AdDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AdInfo2> __insertionAdapterOfAdInfo2;

  private final EntityDeletionOrUpdateAdapter<AdInfo2> __updateAdapterOfAdInfo2;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // One converter serves both bindAd and readAd. getRequiredConverters lists none, so Room does
  // not supply this converter.
  private final AdConfigConverter converter = new AdConfigConverter();

  public AdDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdInfo2 = new EntityInsertionAdapter<AdInfo2>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With OR REPLACE, a row that clashes with a stored row on a unique or primary key
        // replaces it instead of failing.
        return "INSERT OR REPLACE INTO `adContent` (`adId`,`adType`,`adRule`,`countDown`,`interval`,`adInfo`,`plan`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AdInfo2 entity) {
        bindAd(statement, entity);
      }
    };
    this.__updateAdapterOfAdInfo2 = new EntityDeletionOrUpdateAdapter<AdInfo2>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE OR REPLACE `adContent` SET `adId` = ?,`adType` = ?,`adRule` = ?,`countDown` = ?,`interval` = ?,`adInfo` = ?,`plan` = ? WHERE `adId` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AdInfo2 entity) {
        bindAd(statement, entity);
        // Position 8 is the adId in the WHERE clause. The row is found by the entity's own adId,
        // which bindAd also writes back at position 1.
        statement.bindLong(8, entity.getAdId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM adContent";
        return _query;
      }
    };
  }

  // Positions 1 to 7, shared by the insert and the update.
  private void bindAd(final SupportSQLiteStatement statement, final AdInfo2 entity) {
    // The bind order must match the column list of both the INSERT and the UPDATE statements.
    statement.bindLong(1, entity.getAdId());
    statement.bindLong(2, entity.getAdType());
    statement.bindLong(3, entity.getAdRule());
    statement.bindLong(4, entity.getCountDown());
    statement.bindLong(5, entity.getInterval());
    final String _tmp = converter.toJson(entity.getAdInfo());
    // A null converter result is stored as SQL NULL, and readAd passes that NULL back into
    // fromJson as null.
    if (_tmp == null) {
      statement.bindNull(6);
    } else {
      statement.bindString(6, _tmp);
    }
    statement.bindLong(7, entity.getPlan());
  }

  @Override
  public void insertAll(final List<AdInfo2> ads) {
    // Throws if this blocking call is made inside a suspending Room transaction; the insert,
    // update and delete paths all check this first.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction. If any row throws, endTransaction runs
      // without setTransactionSuccessful, and every row of the list is rolled back.
      __insertionAdapterOfAdInfo2.insert(ads);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final AdInfo2 ad) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is 0 when no row has that adId.
      final int _result = __updateAdapterOfAdInfo2.handle(ad);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public AdInfo2 findByAdId(final long adId) {
    final String _sql = "SELECT * FROM adContent WHERE adId=?";
    // acquire takes a pooled query with one argument slot, and release in the finally block
    // returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, adId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final AdInfo2 _result;
      // Only the first row is read, and null is returned when no row matches.
      if (_cursor.moveToFirst()) {
        _result = readAd(_cursor);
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
  public List<AdInfo2> getAllAds() {
    final String _sql = "SELECT * FROM adContent";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is sized from the row count, so an empty table gives an empty list, not null.
      final List<AdInfo2> _result = new ArrayList<AdInfo2>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(readAd(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Each column is looked up by name, so the column order of SELECT * does not matter. A missing
  // column throws IllegalArgumentException.
  private AdInfo2 readAd(final Cursor _cursor) {
    final AdInfo2 _item = new AdInfo2();
    _item.setAdId(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "adId")));
    _item.setAdType(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "adType")));
    _item.setAdRule(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "adRule")));
    _item.setCountDown(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "countDown")));
    _item.setInterval(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "interval")));
    final int _cursorIndexOfAdInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "adInfo");
    // isNull is checked first, so a NULL adInfo reaches the converter as null.
    final String _tmp = _cursor.isNull(_cursorIndexOfAdInfo) ? null : _cursor.getString(_cursorIndexOfAdInfo);
    _item.setAdInfo(converter.fromJson(_tmp));
    _item.setPlan(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "plan")));
    return _item;
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired outside the transaction and released in the outer finally
    // block, even when the delete throws.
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
