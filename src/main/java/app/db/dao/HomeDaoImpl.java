/*
 * Persists HomeEntity rows in the homeTab table for the HomeDao interface, through insert, update
 * and delete statements that the constructor binds to __db. The genres and analysis lists are
 * turned into text by genresConverter and analysisConverter on every write. They are rebuilt from
 * that text by the same converters when rows are read. Writes each run in their own transaction.
 * getAll reads each column into a local first and then builds the entity with its six-argument
 * constructor.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.obleza.webplayer.db.entity.HomeEntity;
import com.obleza.webplayer.network.response.GenreResponse;
import com.obleza.webplayer.network.response.SourceResponse;

import app.converter.GenreConverter;
import app.converter.SourceConverter;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HomeDaoImpl implements HomeDao {
  public final RoomDatabase __db;

  public final androidx.room.EntityInsertionAdapter<HomeEntity> __insertionAdapterOfHomeEntity;

  // Converts the genres list to and from its stored text; the insert binder, the update binder and
  // getAll all share this one instance.
  public final GenreConverter genresConverter = new GenreConverter();

  // Converts the analysis list to and from its stored text, in the same way as genresConverter.
  public final SourceConverter analysisConverter = new SourceConverter();

  public final androidx.room.EntityDeletionOrUpdateAdapter<HomeEntity> __updateAdapterOfHomeEntity;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public HomeDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHomeEntity = new androidx.room.EntityInsertionAdapter<HomeEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR REPLACE INTO `homeTab` (`_id`,`aoe`,`isOpenCheckIn`,`genres`,`analysis`,`shareUrl`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final androidx.sqlite.db.SupportSQLiteStatement statement, @NonNull final HomeEntity entity) {
        // _id is a nullable Long, so a null id is bound as SQL NULL instead of being unboxed.
        if (entity.get_id() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.get_id());
        }
        if (entity.getAoe() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAoe());
        }
        // isOpenCheckIn yields a number that is stored in an integer column, not a boolean.
        statement.bindLong(3, entity.isOpenCheckIn());
        final String _tmp = genresConverter.toJson(entity.getGenres());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp);
        }
        // A null result from the converter leaves the analysis column as SQL NULL.
        final String _tmp_1 = analysisConverter.toJson(entity.getAnalysis());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        if (entity.getShareUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getShareUrl());
        }
      }
    };
    this.__updateAdapterOfHomeEntity = new androidx.room.EntityDeletionOrUpdateAdapter<HomeEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE OR REPLACE `homeTab` SET `_id` = ?,`aoe` = ?,`isOpenCheckIn` = ?,`genres` = ?,`analysis` = ?,`shareUrl` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(@NonNull final androidx.sqlite.db.SupportSQLiteStatement statement, @NonNull final HomeEntity entity) {
        if (entity.get_id() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.get_id());
        }
        if (entity.getAoe() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAoe());
        }
        statement.bindLong(3, entity.isOpenCheckIn());
        final String _tmp = genresConverter.toJson(entity.getGenres());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp);
        }
        final String _tmp_1 = analysisConverter.toJson(entity.getAnalysis());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        if (entity.getShareUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getShareUrl());
        }
        // The WHERE value comes from the same _id getter. If _id is null, the condition becomes
        // _id = NULL, which SQL never treats as true, so no row is updated and update() returns 0.
        if (entity.get_id() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.get_id());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM homeTab";
        return _query;
      }
    };
  }

  @Override
  public void insert(final HomeEntity tab) {
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction; if it throws, setTransactionSuccessful is skipped
    // and endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfHomeEntity.insert(tab);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final HomeEntity tab) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Reports the number of rows the UPDATE touched; the value is captured before finally ends
      // the transaction.
      final int _result = __updateAdapterOfHomeEntity.handle(tab);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is lent from the shared pool and returned in the outer finally, even if the
    // delete or its transaction fails.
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
  public List<HomeEntity> getAll() {
    // Without an ORDER BY clause, SQL does not fix the order in which rows come back.
    final String _sql = "SELECT * FROM homeTab";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once before the loop; a missing column throws here rather
      // than letting rows be read from the wrong positions.
      final int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfNotice = CursorUtil.getColumnIndexOrThrow(_cursor, "aoe");
      final int _cursorIndexOfOpenCheckin = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenCheckIn");
      final int _cursorIndexOfGenres = CursorUtil.getColumnIndexOrThrow(_cursor, "genres");
      final int _cursorIndexOfAnalysis = CursorUtil.getColumnIndexOrThrow(_cursor, "analysis");
      final int _cursorIndexOfShareUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "shareUrl");
      final List<HomeEntity> _result = new ArrayList<HomeEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HomeEntity _item;
        final Long __id;
        if (_cursor.isNull(_cursorIndexOf_id)) {
          __id = null;
        } else {
          __id = _cursor.getLong(_cursorIndexOf_id);
        }
        final String _tmpNotice;
        if (_cursor.isNull(_cursorIndexOfNotice)) {
          _tmpNotice = null;
        } else {
          _tmpNotice = _cursor.getString(_cursorIndexOfNotice);
        }
        final int _tmpOpenCheckin;
        // isOpenCheckIn is read with getInt and no null check, so a NULL stored there comes back
        // as the cursor's numeric reading of NULL.
        _tmpOpenCheckin = _cursor.getInt(_cursorIndexOfOpenCheckin);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfGenres)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfGenres);
        }
        final ArrayList<GenreResponse> _tmpGenres;
        // Null column text is passed straight to fromJson; how the converter handles null decides
        // what the entity receives.
        _tmpGenres = genresConverter.fromJson(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAnalysis)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfAnalysis);
        }
        final ArrayList<SourceResponse> _tmpAnalysis;
        _tmpAnalysis = analysisConverter.fromJson(_tmp_1);
        final String _tmpShareUrl;
        if (_cursor.isNull(_cursorIndexOfShareUrl)) {
          _tmpShareUrl = null;
        } else {
          _tmpShareUrl = _cursor.getString(_cursorIndexOfShareUrl);
        }
        // Constructor arguments follow the order _id, aoe, isOpenCheckIn, genres, analysis,
        // shareUrl; swapping two of the same type would build entities with mixed-up fields.
        _item = new HomeEntity(__id,_tmpNotice,_tmpOpenCheckin,_tmpGenres,_tmpAnalysis,_tmpShareUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
