/*
 * Implements VideoRecommendDao over a RoomDatabase. One converter instance held in a field serves
 * both binding and row mapping. insert runs the insertion adapter inside a transaction that
 * commits only when it finishes. getByGenreId reads at most one row and rebuilds its list through
 * the same converter. Both methods first assert that they are not running inside a suspending
 * transaction.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.converter.CommonVideoEntityConverter;

import com.obleza.webplayer.db.entity.VideoRecommendEntity;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO for videoRecommend. The video list is stored as JSON text through
 * CommonVideoEntityConverter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VideoRecommendDaoImpl implements VideoRecommendDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VideoRecommendEntity> __insertionAdapterOfVideoRecommendEntity;

  // This is a single converter per DAO. The adapter reaches it through VideoRecommendDaoImpl.this,
  // so writing and reading use the same instance.
  private final CommonVideoEntityConverter converter = new CommonVideoEntityConverter();

  public VideoRecommendDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoRecommendEntity = new EntityInsertionAdapter<VideoRecommendEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) binds an _id of 0 as NULL, so a new entity gets a generated key.
        return "INSERT OR REPLACE INTO `videoRecommend` (`_id`,`genreId`,`data`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VideoRecommendEntity entity) {
        // An _id other than 0 is kept. With OR REPLACE, an entity read back from getByGenreId and
        // inserted again overwrites the row with that _id instead of adding one.
        statement.bindLong(1, entity._id);
        statement.bindLong(2, entity.genreId);
        final String _tmp = VideoRecommendDaoImpl.this.converter.toJson(entity.data);
        // When the converter returns null, the data column is stored as SQL NULL.
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
      }
    };
  }

  @Override
  public void insert(final VideoRecommendEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfVideoRecommendEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public VideoRecommendEntity getByGenreId(final int genreId) {
    // Only the highest _id for the genre is returned. For example, rows with _id 3 and 7 for
    // genreId 5 give row 7.
    final String _sql = "SELECT * FROM videoRecommend WHERE genreId=? ORDER BY _id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, genreId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOf_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfGenreId = CursorUtil.getColumnIndexOrThrow(_cursor, "genreId");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final VideoRecommendEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new VideoRecommendEntity();
        _result._id = _cursor.getLong(_cursorIndexOf_id);
        _result.genreId = _cursor.getInt(_cursorIndexOfGenreId);
        final String _tmpData;
        // A NULL data column is passed to fromJson as null rather than skipped, so the converter
        // decides what the entity's list becomes.
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _result.data = this.converter.fromJson(_tmpData);
      } else {
        // With no row for this genreId, the result is null, not an empty entity.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released in finally, even when a column
      // lookup or the converter throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty, because the converter this class needs is constructed here as a field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
