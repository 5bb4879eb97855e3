/*
 * Reads and writes old-downloader tasks in Room through fixed SQL strings. The insertion adapter
 * and the two SharedSQLiteStatement objects are built once in the constructor; each write acquires
 * its statement, runs it in a transaction and releases it in finally. Reads acquire a pooled
 * RoomSQLiteQuery and bind the arguments in the order of the ? marks. They then pass it to
 * __queryList or __queryFirst, which map rows through __entityFromCursor and release the query.
 * Every public read and write first checks that it is not inside a suspending Room transaction.
 */
package com.obleza.downloader.db.room;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obleza.downloader.db.DownloadEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Room DAO for the DownloadEntity table of Download.db. m3u8 is stored as JSON text and header as
 * "key:value" pairs, both through the converters held as fields. Each write runs in its own
 * transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDao_Impl implements DownloadDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DownloadEntity> __insertionAdapterOfDownloadEntity;

  // One converter instance each, reused for every row that is written and read.
  private final M3U8Converters __m3U8Converters = new M3U8Converters();

  private final MapConverters __mapConverters = new MapConverters();

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public DownloadDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds an entity's fields by position into the INSERT each time insert is called.
    this.__insertionAdapterOfDownloadEntity = new EntityInsertionAdapter<DownloadEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The column order must match bind positions 1 to 20 below. A row with the same url is
        // replaced.
        return "INSERT OR REPLACE INTO `DownloadEntity` (`url`,`videoName`,`coverUrl`,`videoId`,`state`,`episode`,`percent`,`sourceId`,`category`,`retryTime`,`watchTime`,`contentLength`,`filePath`,`errorMsg`,`fromUrl`,`episodeName`,`coverFilePath`,`m3u8`,`header`,`fileDirPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final DownloadEntity entity) {
        // url and videoName use bindString directly because DownloadEntity keeps them non-null;
        // the nullable text fields go through bindNullableString.
        statement.bindString(1, entity.getUrl());
        statement.bindString(2, entity.getVideoName());
        bindNullableString(statement, 3, entity.getCoverUrl());
        statement.bindLong(4, entity.getVideoId());
        statement.bindLong(5, entity.getState());
        statement.bindLong(6, entity.getEpisode());
        // percent is a float, widened to double for SQLite's REAL.
        statement.bindDouble(7, entity.getPercent());
        statement.bindLong(8, entity.getSourceId());
        statement.bindLong(9, entity.getCategory());
        statement.bindLong(10, entity.getRetryTime());
        statement.bindLong(11, entity.getWatchTime());
        statement.bindLong(12, entity.getContentLength());
        bindNullableString(statement, 13, entity.getFilePath());
        bindNullableString(statement, 14, entity.getErrorMsg());
        bindNullableString(statement, 15, entity.getFromUrl());
        bindNullableString(statement, 16, entity.getEpisodeName());
        bindNullableString(statement, 17, entity.getCoverFilePath());
        // m3u8 and header are turned into text by their converters before binding, because a
        // column can only hold text here.
        bindNullableString(statement, 18, __m3U8Converters.listToString(entity.getM3u8()));
        bindNullableString(statement, 19, __mapConverters.mapToString(entity.getHeader()));
        bindNullableString(statement, 20, entity.getFileDirPath());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SQLite table names ignore case, so downloadentity is the same table as `DownloadEntity`
        // in the INSERT.
        final String _query = "DELETE FROM downloadentity";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM downloadentity WHERE url=?";
        return _query;
      }
    };
  }

  // Binds a null value as SQL NULL with bindNull instead of passing it to bindString.
  private static void bindNullableString(final SupportSQLiteStatement statement, final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public void insert(final DownloadEntity entity) {
    // Throws if called while a suspending Room transaction is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    try {
      __insertionAdapterOfDownloadEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired outside the transaction and released in the outer finally, so it
    // goes back to the pool even when the delete fails.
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
  public void delete(final String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    if (url == null) {
      // url=NULL is never true in SQL, so a null url deletes no row.
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<DownloadEntity> getAllTasks() {
    final String _sql = "SELECT * FROM downloadentity";
    // Acquired with 0 bind slots because the query has no ? marks; the slot count must match the
    // marks in every query below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryList(_statement);
  }

  @Override
  public List<DownloadEntity> getRunningTasks(final int successStatus, final int deleteStatus) {
    // Returns tasks in neither state. For example, with 7 and 8 (done and deleted in
    // DownloadEntity's list), rows in states 0 to 6 come back.
    final String _sql = "SELECT * FROM downloadentity WHERE state!=? AND state!=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, successStatus);
    _statement.bindLong(2, deleteStatus);
    return __queryList(_statement);
  }

  @Override
  public DownloadEntity getTaskByUrl(final String url) {
    final String _sql = "SELECT * FROM downloadentity WHERE url=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (url == null) {
      // A NULL argument never matches url=?, so a null url gives null.
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, url);
    }
    return __queryFirst(_statement);
  }

  @Override
  public List<DownloadEntity> getTasks(final String videoName, final int sourceId, final int episode) {
    final String _sql = "SELECT * FROM downloadentity WHERE videoName=? AND sourceId=? AND episode=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // A null videoName matches no row and gives an empty list.
    if (videoName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, videoName);
    }
    _statement.bindLong(2, sourceId);
    _statement.bindLong(3, episode);
    return __queryList(_statement);
  }

  @Override
  public List<DownloadEntity> getTasksByVideoIdAndEpisode(final long videoId, final int episode) {
    final String _sql = "SELECT * FROM downloadentity WHERE videoId=? AND episode=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, videoId);
    _statement.bindLong(2, episode);
    return __queryList(_statement);
  }

  @Override
  public List<DownloadEntity> getTasksByVideoIdAndSourceId(final long videoId, final int sourceId) {
    final String _sql = "SELECT * FROM downloadentity WHERE videoId=? AND sourceId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, videoId);
    _statement.bindLong(2, sourceId);
    return __queryList(_statement);
  }

  @Override
  public DownloadEntity getTasksByVideoAndSourceIdAndEpisode(final long videoId, final int sourceId, final int episode) {
    // If several rows match, only the first one the cursor returns is used; with no ORDER BY,
    // which row that is is not fixed.
    final String _sql = "SELECT * FROM downloadentity WHERE videoId=? AND sourceId=? AND episode=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindLong(1, videoId);
    _statement.bindLong(2, sourceId);
    _statement.bindLong(3, episode);
    return __queryFirst(_statement);
  }

  @Override
  public List<DownloadEntity> getTaskByVideoIdAndEpisodeAndStatus(final long videoId, final int status, final int episode) {
    // Binding follows the SQL order videoId, state, episode, while the parameter list puts status
    // before episode. Swapped arguments raise no error and just select other rows.
    final String _sql = "SELECT * FROM downloadentity WHERE videoId=? AND state=? AND episode=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindLong(1, videoId);
    _statement.bindLong(2, status);
    _statement.bindLong(3, episode);
    return __queryList(_statement);
  }

  @Override
  public List<DownloadEntity> getTasksByVideoIdAndStatus(final long videoId, final int status) {
    final String _sql = "SELECT * FROM downloadentity WHERE videoId=? AND state=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, videoId);
    _statement.bindLong(2, status);
    return __queryList(_statement);
  }

  @Override
  public List<DownloadEntity> getTasksByStatus(final int targetStatus) {
    final String _sql = "SELECT * FROM downloadentity WHERE state=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, targetStatus);
    return __queryList(_statement);
  }

  /**
   * Runs the query and reads every row. The pooled query is released in the finally block; an
   * empty result gives an empty list.
   */
  private List<DownloadEntity> __queryList(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count, so the list does not grow again while rows are added.
      final List<DownloadEntity> _result = new ArrayList<DownloadEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityFromCursor(_cursor));
      }
      return _result;
    } finally {
      // Runs even if mapping a row throws, so the cursor is always closed and the pooled query is
      // returned.
      _cursor.close();
      _statement.release();
    }
  }

  /** Only the first row is used; no row gives null. */
  private DownloadEntity __queryFirst(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // moveToFirst is false on an empty result, which leads to the null below.
      if (_cursor.moveToFirst()) {
        return __entityFromCursor(_cursor);
      }
      return null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private DownloadEntity __entityFromCursor(final Cursor _cursor) {
    // Column indices are looked up by name on each call; a column missing from the cursor throws
    // IllegalArgumentException.
    final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
    final int _cursorIndexOfVideoName = CursorUtil.getColumnIndexOrThrow(_cursor, "videoName");
    final int _cursorIndexOfCoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
    final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
    final int _cursorIndexOfEpisode = CursorUtil.getColumnIndexOrThrow(_cursor, "episode");
    final int _cursorIndexOfPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "percent");
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
    final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
    final int _cursorIndexOfRetryTime = CursorUtil.getColumnIndexOrThrow(_cursor, "retryTime");
    final int _cursorIndexOfWatchTime = CursorUtil.getColumnIndexOrThrow(_cursor, "watchTime");
    final int _cursorIndexOfContentLength = CursorUtil.getColumnIndexOrThrow(_cursor, "contentLength");
    final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
    final int _cursorIndexOfErrorMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMsg");
    final int _cursorIndexOfFromUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "fromUrl");
    final int _cursorIndexOfEpisodeName = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeName");
    final int _cursorIndexOfCoverFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "coverFilePath");
    final int _cursorIndexOfM3u8 = CursorUtil.getColumnIndexOrThrow(_cursor, "m3u8");
    final int _cursorIndexOfHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "header");
    final int _cursorIndexOfFileDirPath = CursorUtil.getColumnIndexOrThrow(_cursor, "fileDirPath");
    final DownloadEntity _item = new DownloadEntity();
    // url and videoName are read with getString directly, since the entity holds them as non-null.
    _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
    _item.setVideoName(_cursor.getString(_cursorIndexOfVideoName));
    _item.setCoverUrl(__getNullableString(_cursor, _cursorIndexOfCoverUrl));
    _item.setVideoId(_cursor.getLong(_cursorIndexOfVideoId));
    _item.setState(_cursor.getInt(_cursorIndexOfState));
    _item.setEpisode(_cursor.getInt(_cursorIndexOfEpisode));
    _item.setPercent(_cursor.getFloat(_cursorIndexOfPercent));
    _item.setSourceId(_cursor.getInt(_cursorIndexOfSourceId));
    _item.setCategory(_cursor.getInt(_cursorIndexOfCategory));
    _item.setRetryTime(_cursor.getInt(_cursorIndexOfRetryTime));
    _item.setWatchTime(_cursor.getLong(_cursorIndexOfWatchTime));
    _item.setContentLength(_cursor.getLong(_cursorIndexOfContentLength));
    _item.setFilePath(__getNullableString(_cursor, _cursorIndexOfFilePath));
    _item.setErrorMsg(__getNullableString(_cursor, _cursorIndexOfErrorMsg));
    _item.setFromUrl(__getNullableString(_cursor, _cursorIndexOfFromUrl));
    _item.setEpisodeName(__getNullableString(_cursor, _cursorIndexOfEpisodeName));
    _item.setCoverFilePath(__getNullableString(_cursor, _cursorIndexOfCoverFilePath));
    // The stored text is turned back into objects by the same converters that wrote it in bind.
    _item.setM3u8(__m3U8Converters.stringToList(__getNullableString(_cursor, _cursorIndexOfM3u8)));
    _item.setHeader(__mapConverters.stringToList(__getNullableString(_cursor, _cursorIndexOfHeader)));
    _item.setFileDirPath(__getNullableString(_cursor, _cursorIndexOfFileDirPath));
    return _item;
  }

  private static String __getNullableString(final Cursor _cursor, final int index) {
    // Checks isNull first, so NULL columns reach the entity as null rather than through getString.
    if (_cursor.isNull(index)) {
      return null;
    }
    return _cursor.getString(index);
  }

  // Empty: the converters used here are created as fields, so none has to be supplied to the
  // database builder.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Arrays.asList();
  }
}
