/*
 * Implements SpecialTopicDao against one RoomDatabase. Each entity's data field is stored as a
 * string produced by a CommonVideoEntityConverter instance, and the same instance rebuilds it on
 * read. The constructor prepares a replacing insertion adapter and two shared delete statements
 * that the methods borrow and release. Writes run in a transaction that rolls back if they throw,
 * and getSpecialTopicById runs one pooled query and maps at most one row.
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

import app.converter.CommonVideoEntityConverter;

import com.obleza.webplayer.db.entity.SpecialTopicEntity;

import java.util.Collections;
import java.util.List;

public final class SpecialTopicDaoImpl implements SpecialTopicDao {

    /**
     * A single converter serves both directions, so text written through toJson on insert is read
     * back through fromJson on lookup.
     */
    public final CommonVideoEntityConverter converter = new CommonVideoEntityConverter();

    public final RoomDatabase db;

    public final EntityInsertionAdapter<SpecialTopicEntity> insertAdapter;

    public final SharedSQLiteStatement deleteByIdStatement;

    public final SharedSQLiteStatement deleteAllStatement;

    public SpecialTopicDaoImpl(@NonNull final RoomDatabase __db) {
        db = __db;
        insertAdapter = new EntityInsertionAdapter<SpecialTopicEntity>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                // _id and id are separate columns: nullif stores an _id of 0 as NULL, while
                // lookups and deletes in this class use id, not _id.
                return "INSERT OR REPLACE INTO `SpecialTopic` (`_id`,`id`,`version`,`data`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final SpecialTopicEntity entity) {
                statement.bindLong(1, entity._id);
                statement.bindLong(2, entity.id);
                statement.bindLong(3, entity.version);
                // data is serialized before binding, and a null result from toJson is written as
                // SQL NULL.
                final String _tmp = converter.toJson(entity.data);
                if (_tmp == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, _tmp);
                }
            }
        };
        deleteByIdStatement = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM SpecialTopic WHERE id=?";
                return _query;
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM SpecialTopic";
                return _query;
            }
        };
    }

    @Override
    public void deleteSpecialTopic(final long id) {
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        // Deletes every row whose id matches, not just one; the count of deleted rows is
        // discarded.
        _stmt.bindLong(_argIndex, id);
        try {
            db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            deleteByIdStatement.release(_stmt);
        }
    }

    @Override
    public SpecialTopicEntity getSpecialTopicById(final long id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM SpecialTopic WHERE id=?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndex_id = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final SpecialTopicEntity _result;
            // Only the first row is read even if several rows share this id; no row returns null.
            if (_cursor.moveToFirst()) {
                _result = new SpecialTopicEntity();
                _result._id = _cursor.getLong(_cursorIndex_id);
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.version = _cursor.getInt(_cursorIndexOfVersion);
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfData)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfData);
                }
                // fromJson is called even when the column is NULL, so it receives null in that
                // case and its result is stored as it is.
                _result.data = converter.fromJson(_tmp);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the pooled query is released back to the pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertSpecialTopic(final SpecialTopicEntity adContent) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // Through the adapter's OR REPLACE, a clash on a uniqueness constraint replaces the
            // old row; an exception skips the success mark and rolls back.
            insertAdapter.insert(adContent);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        try {
            db.beginTransaction();
            try {
                // Clears the whole table in one statement inside the transaction.
                _stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            deleteAllStatement.release(_stmt);
        }
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
