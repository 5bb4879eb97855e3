/*
 * Carries out the search-history operations declared by SearchKeyDao against the SearchKey table
 * of one RoomDatabase. The constructor prepares an insertion adapter, an update adapter and three
 * shared delete statements, all reused across calls. Writes run inside begin, mark-successful and
 * end, so an exception rolls them back. Blocking reads run one pooled query and close its cursor
 * before releasing it. getAllSearchKeys works differently: it hands a query callable to the
 * invalidation tracker, which reruns it whenever SearchKey changes while the LiveData is observed.
 */
package app.db.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obleza.webplayer.db.entity.SearchKeyEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class SearchKeyDaoImpl implements SearchKeyDao {

    public final RoomDatabase db;

    public final EntityInsertionAdapter<SearchKeyEntity> insertAdapter;

    /**
     * Serves updateSearchKey and matches rows by timestamp, so timestamp acts as the row identity
     * for updates.
     */
    public final EntityDeletionOrUpdateAdapter<SearchKeyEntity> updateAdapter;

    public final SharedSQLiteStatement deleteOldestStatement;

    public final SharedSQLiteStatement deleteByKeywordStatement;

    public final SharedSQLiteStatement deleteAllStatement;

    public SearchKeyDaoImpl(@NonNull final RoomDatabase __db) {
        db = __db;
        insertAdapter = new EntityInsertionAdapter<SearchKeyEntity>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                // nullif stores a timestamp of 0 as NULL, while any other value, such as 42, goes
                // in unchanged; OR REPLACE then overwrites any row that clashes with a uniqueness
                // constraint.
                return "INSERT OR REPLACE INTO `SearchKey` (`timestamp`,`keywords`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final SearchKeyEntity entity) {
                statement.bindLong(1, entity.getTimestamp());
                if (entity.getKeywords() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getKeywords());
                }
            }
        };
        updateAdapter = new EntityDeletionOrUpdateAdapter<SearchKeyEntity>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                // The entity's timestamp is bound twice, as the new value and in the WHERE clause,
                // so an update can change keywords but never moves a row to another timestamp; OR
                // ABORT makes a constraint clash throw, which skips setTransactionSuccessful and
                // rolls back.
                return "UPDATE OR ABORT `SearchKey` SET `timestamp` = ?,`keywords` = ? WHERE `timestamp` = ?";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final SearchKeyEntity entity) {
                statement.bindLong(1, entity.getTimestamp());
                if (entity.getKeywords() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getKeywords());
                }
                statement.bindLong(3, entity.getTimestamp());
            }
        };
        deleteOldestStatement = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                // LIMIT takes the bound count; in SQLite a negative limit means no limit, so a
                // negative argument removes every row, while 0 removes none.
                final String _query = "DELETE FROM SearchKey where timestamp in(select timestamp FROM SearchKey ORDER BY  timestamp ASC LIMIT ?)";
                return _query;
            }
        };
        deleteByKeywordStatement = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM SearchKey WHERE keywords=?";
                return _query;
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM SearchKey";
                return _query;
            }
        };
    }

    @Override
    public long countSearchKeys() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM SearchKey", 0);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final long _result;
            // count(*) always yields one row, so the 0 fallback only covers an unexpected empty
            // cursor.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0L;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateSearchKey(final SearchKeyEntity searchHistoryEntity) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // handle binds and runs the update for this one entity; if no row has a matching
            // timestamp, nothing changes and nothing is inserted.
            updateAdapter.handle(searchHistoryEntity);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<String> getRecentKeywords(final int limit) {
        // Newest first: with timestamps 10, 20 and 30 and a limit of 2, the result holds the
        // keywords of 30 and then 20.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT keywords FROM SearchKey ORDER BY timestamp DESC LIMIT ?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, limit);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final String _item;
                // Only one column is selected, so index 0 is read directly without a lookup by
                // name.
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertSearchKey(final SearchKeyEntity searchHistoryEntity) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            insertAdapter.insert(searchHistoryEntity);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(final String key) {
        db.assertNotSuspendingTransaction();
        // Removes every row whose keywords equal key exactly, so several rows with the same text
        // all go in one call.
        final SupportSQLiteStatement _stmt = deleteByKeywordStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, key);
        try {
            db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            deleteByKeywordStatement.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        try {
            db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public LiveData<List<SearchKeyEntity>> getAllSearchKeys() {
        // Acquired once for the lifetime of the returned LiveData and reused by every rerun of the
        // callable below, so it is not released after each query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM SearchKey", 0);
        // The tracker watches the SearchKey table; false means the query runs outside a
        // transaction, and each change to the table triggers call again while the LiveData has
        // observers.
        return db.getInvalidationTracker().createLiveData(new String[]{"SearchKey"}, false, new Callable<List<SearchKeyEntity>>() {
            @Nullable
            @Override
            public List<SearchKeyEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    final int _cursorIndexOfKeywords = CursorUtil.getColumnIndexOrThrow(_cursor, "keywords");
                    final List<SearchKeyEntity> _result = new ArrayList<SearchKeyEntity>(_cursor.getCount());
                    // Builds one entity per row, so an empty table delivers an empty list rather
                    // than null.
                    while(_cursor.moveToNext()) {
                        final SearchKeyEntity _item;
                        _item = new SearchKeyEntity();
                        _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                        final String _tmpKeywords;
                        if (_cursor.isNull(_cursorIndexOfKeywords)) {
                            _tmpKeywords = null;
                        } else {
                            _tmpKeywords = _cursor.getString(_cursorIndexOfKeywords);
                        }
                        _item.setKeywords(_tmpKeywords);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed on each run; the pooled query stays held for the
                    // next rerun.
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                // The pooled query returns to the pool only when the garbage collector finalizes
                // this callable, after the LiveData and the callable are no longer referenced.
                _statement.release();
            }
        });
    }

    @Override
    public void deleteOldestSearchKeys(final int limit) {
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteOldestStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, limit);
        try {
            db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            deleteOldestStatement.release(_stmt);
        }
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // Timestamps and keywords map straight to long and text, so no converter classes are
        // needed.
        return Collections.emptyList();
    }
}
