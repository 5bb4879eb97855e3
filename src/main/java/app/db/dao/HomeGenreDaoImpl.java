/*
 * Stores and reads HomeTabAdapterResponse rows in the homeGenre table of a Room database. Every
 * write runs in its own transaction on the shared RoomDatabase. The datas field goes through
 * CommonVideoEntityConverter as JSON text in both directions. Each read acquires a pooled query,
 * maps the cursor columns by name onto new objects, then closes the cursor and releases the query
 * in a finally block. adapterKey identifies a row for update and single lookup. genreId and page
 * select rows for deletion, and version further narrows the second lookup.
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

import app.converter.CommonVideoEntityConverter;

import com.obleza.webplayer.network.response.HomeTabAdapterResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HomeGenreDaoImpl implements HomeGenreDao {
  // Shared database handle. Every method begins and ends its transactions on it, and each adapter
  // and statement below is built against it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by insert. Its bind method fills the placeholders in
  // the column order of its SQL.
  private final EntityInsertionAdapter<HomeTabAdapterResponse> __insertionAdapterOfHomeTabAdapterResponse;

  // Its handle call returns how many rows the UPDATE changed, and update hands that count back to
  // the caller.
  private final EntityDeletionOrUpdateAdapter<HomeTabAdapterResponse> __updateAdapterOfHomeTabAdapterResponse;

  // Reusable DELETE statements. Each use pairs acquire with release, as deleteAll and
  // deleteByGenreAndPage do in finally blocks.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByGenreAndPage;

  // One instance serves both write adapters and all three reads, turning datas to and from the
  // JSON text column.
  private final CommonVideoEntityConverter converter = new CommonVideoEntityConverter();

  public HomeGenreDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHomeTabAdapterResponse = new EntityInsertionAdapter<HomeTabAdapterResponse>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Under OR REPLACE, a row that clashes with an existing key replaces the old row instead
        // of raising a constraint error.
        return "INSERT OR REPLACE INTO `homeGenre` (`adapterKey`,`genreId`,`page`,`version`,`nextVersion`,`datas`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final HomeTabAdapterResponse value) {
        // Placeholders are 1-based and follow the column list: 1 is adapterKey, 2 to 5 are the
        // numeric fields, and 6 is datas.
        stmt.bindString(1, value.adapterKey);
        stmt.bindLong(2, value.getGenreId());
        stmt.bindLong(3, value.getPage());
        stmt.bindLong(4, value.getVersion());
        stmt.bindLong(5, value.getNextVersion());
        // When the converter yields null, column 6 is bound as SQL NULL. The readers pass such a
        // NULL back to fromJson as null.
        final String _tmp = HomeGenreDaoImpl.this.converter.toJson(value.getDatas());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
      }
    };
    this.__updateAdapterOfHomeTabAdapterResponse = new EntityDeletionOrUpdateAdapter<HomeTabAdapterResponse>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // adapterKey appears in both SET and WHERE, and bind gives both the same value. The
        // matching row can have every other column rewritten but keeps its key.
        return "UPDATE OR REPLACE `homeGenre` SET `adapterKey` = ?,`genreId` = ?,`page` = ?,`version` = ?,`nextVersion` = ?,`datas` = ? WHERE `adapterKey` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final HomeTabAdapterResponse value) {
        stmt.bindString(1, value.adapterKey);
        stmt.bindLong(2, value.getGenreId());
        stmt.bindLong(3, value.getPage());
        stmt.bindLong(4, value.getVersion());
        stmt.bindLong(5, value.getNextVersion());
        final String _tmp = HomeGenreDaoImpl.this.converter.toJson(value.getDatas());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        // Placeholder 7 fills the WHERE clause. A response whose adapterKey matches no row changes
        // nothing, and update returns 0.
        stmt.bindString(7, value.adapterKey);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM homeGenre";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByGenreAndPage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM homeGenre WHERE genreId=? AND page=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final HomeTabAdapterResponse component) {
    // Room guard that every method here runs first. It rejects a blocking call made inside a
    // suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The write commits only if setTransactionSuccessful runs. If the insert throws, that call is
    // skipped and endTransaction in finally rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfHomeTabAdapterResponse.insert(component);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final HomeTabAdapterResponse component) {
    __db.assertNotSuspendingTransaction();
    // Gains only the count from handle, so the result is the number of rows whose adapterKey
    // matched, or 0 when none did.
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfHomeTabAdapterResponse.handle(component);
      __db.setTransactionSuccessful();
      // Returning inside try still runs the finally, so the transaction ends after it has been
      // marked successful.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared prepared statement. The outer finally returns it even when the delete or
    // the transaction throws.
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
  public void deleteByGenreAndPage(final long genre, final int page) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByGenreAndPage.acquire();
    // Genre goes to the first placeholder and page to the second. For example, genre 7 and page 2
    // remove every row with genreId 7 and page 2, and leave other pages of genre 7 in place.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, genre);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, page);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByGenreAndPage.release(_stmt);
    }
  }

  @Override
  public HomeTabAdapterResponse getByAdapterKey(final String adapterKey) {
    final String _sql = "SELECT * FROM homeGenre WHERE adapterKey=?";
    // The second argument is the number of placeholders in the SQL, here one, for adapterKey.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, adapterKey);
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor as returned rather than a copied one, and null passes no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are found by name before any row is read. A missing column therefore throws
      // even when no row matches.
      final int _cursorIndexOfAdapterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "adapterKey");
      final int _cursorIndexOfGenreId = CursorUtil.getColumnIndexOrThrow(_cursor, "genreId");
      final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfNextVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "nextVersion");
      final int _cursorIndexOfDatas = CursorUtil.getColumnIndexOrThrow(_cursor, "datas");
      final HomeTabAdapterResponse _result;
      // Only the first row is mapped. No matching row gives null, not an empty object.
      if(_cursor.moveToFirst()) {
        _result = new HomeTabAdapterResponse();
        _result.adapterKey = _cursor.getString(_cursorIndexOfAdapterKey);
        final long _tmpGenreId;
        _tmpGenreId = _cursor.getLong(_cursorIndexOfGenreId);
        _result.setGenreId(_tmpGenreId);
        final int _tmpPage;
        _tmpPage = _cursor.getInt(_cursorIndexOfPage);
        _result.setPage(_tmpPage);
        final long _tmpVersion;
        _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
        _result.setVersion(_tmpVersion);
        final long _tmpNextVersion;
        _tmpNextVersion = _cursor.getLong(_cursorIndexOfNextVersion);
        _result.setNextVersion(_tmpNextVersion);
        final String _tmpDatas;
        // A NULL datas column is passed to fromJson as null instead of being read as text.
        if (_cursor.isNull(_cursorIndexOfDatas)) {
          _tmpDatas = null;
        } else {
          _tmpDatas = _cursor.getString(_cursorIndexOfDatas);
        }
        _result.setDatas(this.converter.fromJson(_tmpDatas));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, so the query object goes back
      // only after its results are finished with.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HomeTabAdapterResponse getByGenreAndPageAndVersion(final long genre, final int page,
      final long version) {
    // genreId, page and version must all match. If several rows match, only the first one the
    // cursor returns is used.
    final String _sql = "SELECT * FROM homeGenre WHERE genreId=? AND page=? AND version=?";
    // Three placeholders, bound in order: genre, page, version.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, genre);
    _argIndex = 2;
    _statement.bindLong(_argIndex, page);
    _argIndex = 3;
    _statement.bindLong(_argIndex, version);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAdapterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "adapterKey");
      final int _cursorIndexOfGenreId = CursorUtil.getColumnIndexOrThrow(_cursor, "genreId");
      final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfNextVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "nextVersion");
      final int _cursorIndexOfDatas = CursorUtil.getColumnIndexOrThrow(_cursor, "datas");
      final HomeTabAdapterResponse _result;
      if(_cursor.moveToFirst()) {
        _result = new HomeTabAdapterResponse();
        _result.adapterKey = _cursor.getString(_cursorIndexOfAdapterKey);
        final long _tmpGenreId;
        _tmpGenreId = _cursor.getLong(_cursorIndexOfGenreId);
        _result.setGenreId(_tmpGenreId);
        final int _tmpPage;
        _tmpPage = _cursor.getInt(_cursorIndexOfPage);
        _result.setPage(_tmpPage);
        final long _tmpVersion;
        _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
        _result.setVersion(_tmpVersion);
        final long _tmpNextVersion;
        _tmpNextVersion = _cursor.getLong(_cursorIndexOfNextVersion);
        _result.setNextVersion(_tmpNextVersion);
        final String _tmpDatas;
        if (_cursor.isNull(_cursorIndexOfDatas)) {
          _tmpDatas = null;
        } else {
          _tmpDatas = _cursor.getString(_cursorIndexOfDatas);
        }
        _result.setDatas(this.converter.fromJson(_tmpDatas));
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
  public List<HomeTabAdapterResponse> getAll() {
    final String _sql = "SELECT * FROM homeGenre";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAdapterKey = CursorUtil.getColumnIndexOrThrow(_cursor, "adapterKey");
      final int _cursorIndexOfGenreId = CursorUtil.getColumnIndexOrThrow(_cursor, "genreId");
      final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfNextVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "nextVersion");
      final int _cursorIndexOfDatas = CursorUtil.getColumnIndexOrThrow(_cursor, "datas");
      // Sized to the cursor's row count up front. An empty table yields an empty list, not null.
      final List<HomeTabAdapterResponse> _result = new ArrayList<HomeTabAdapterResponse>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once and
      // builds a new object for it.
      while(_cursor.moveToNext()) {
        final HomeTabAdapterResponse _item;
        _item = new HomeTabAdapterResponse();
        _item.adapterKey = _cursor.getString(_cursorIndexOfAdapterKey);
        final long _tmpGenreId;
        _tmpGenreId = _cursor.getLong(_cursorIndexOfGenreId);
        _item.setGenreId(_tmpGenreId);
        final int _tmpPage;
        _tmpPage = _cursor.getInt(_cursorIndexOfPage);
        _item.setPage(_tmpPage);
        final long _tmpVersion;
        _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
        _item.setVersion(_tmpVersion);
        final long _tmpNextVersion;
        _tmpNextVersion = _cursor.getLong(_cursorIndexOfNextVersion);
        _item.setNextVersion(_tmpNextVersion);
        final String _tmpDatas;
        if (_cursor.isNull(_cursorIndexOfDatas)) {
          _tmpDatas = null;
        } else {
          _tmpDatas = _cursor.getString(_cursorIndexOfDatas);
        }
        _item.setDatas(this.converter.fromJson(_tmpDatas));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list. The only converter this class uses is the field it constructs itself.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
