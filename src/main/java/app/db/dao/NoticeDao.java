/*
 * Stores and reads notice records in the Room table notice through the RoomDatabase handed to the
 * constructor. The constructor builds two reusable pieces tied to that database: an insertion
 * adapter that writes all nine columns with replace-on-conflict, and a shared delete-everything
 * statement. Each public method first asserts it is not inside a suspending transaction. Writes
 * then run inside begin, mark-successful and end so a thrown exception rolls them back, and reads
 * run a pooled query and copy cursor rows onto NoticeDetailEntity setters. Pooled queries and
 * shared statements are released in finally blocks, so they are returned on every exit path.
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

import com.obleza.webplayer.db.entity.NoticeDetailEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NoticeDao implements NoticeDetailDao {

    /**
     * Database every method runs against; the adapter and statement below are bound to it in the
     * constructor.
     */
    public final RoomDatabase db;

    /**
     * Built once and reused by insert, so the INSERT text is not rebuilt on each call.
     */
    public final EntityInsertionAdapter<NoticeDetailEntity> insertAdapter;

    /**
     * Holds the unconditional DELETE so deleteAll can borrow and return one compiled statement
     * instead of preparing it every time.
     */
    public final SharedSQLiteStatement deleteAllStatement;

    public NoticeDao(@NonNull final RoomDatabase __db) {
        db = __db;
        insertAdapter = new EntityInsertionAdapter<NoticeDetailEntity>(__db) {
            @NonNull
            @Override
            public String createQuery() {
                // OR REPLACE means a row that clashes with an existing uniqueness constraint is
                // removed and this one written in its place, so inserting the same notice twice
                // leaves one row holding the newer values.
                return "INSERT OR REPLACE INTO `notice` (`version`,`mode`,`waitingTime`,`downloadApk`,`neverNotify`,`txt`,`url`,`title`,`btnTitle`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final NoticeDetailEntity entity) {
                // Placeholder numbers follow the column list order above, from 1 for version to 9
                // for btnTitle, and the five numeric fields are always bound as longs.
                statement.bindLong(1, entity.getVersion());
                statement.bindLong(2, entity.getMode());
                statement.bindLong(3, entity.getWaitingTime());
                statement.bindLong(4, entity.getDownloadApk());
                statement.bindLong(5, entity.getNeverNotify());
                // Each string field is bound as SQL NULL when absent and as text otherwise; the
                // same pattern repeats for url, title and btnTitle.
                if (entity.getTxt() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getTxt());
                }
                if (entity.getUrl() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getUrl());
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getTitle());
                }
                if (entity.getBtnTitle() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getBtnTitle());
                }
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(__db) {
            @NonNull
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM notice";
                return _query;
            }
        };
    }

    @Override
    public void insert(final NoticeDetailEntity noticeDetailEntity) {
        // Room throws here if this thread is inside a suspending transaction, so this blocking
        // call cannot be mixed into one.
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            insertAdapter.insert(noticeDetailEntity);
            // Marked successful only after the insert returns; if insert throws, this line is
            // skipped and endTransaction rolls the write back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public NoticeDetailEntity getNoticeByVersion(final long version) {
        // Takes a pooled query with one argument slot; it has to be released after the cursor is
        // closed, which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM notice WHERE version=?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, version);
        db.assertNotSuspendingTransaction();
        // Runs the query directly with no cancellation signal; the cursor it returns is closed in
        // finally on every path.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before any row is read; a missing
            // column throws instead of reading the wrong field.
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
            final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
            final int _cursorIndexOfWaitingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "waitingTime");
            final int _cursorIndexOfDownloadApk = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadApk");
            final int _cursorIndexOfNeverNotify = CursorUtil.getColumnIndexOrThrow(_cursor, "neverNotify");
            final int _cursorIndexOfTxt = CursorUtil.getColumnIndexOrThrow(_cursor, "txt");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfBtnTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "btnTitle");
            final NoticeDetailEntity _result;
            // Only the first matching row is used: if several rows share the version, the rest are
            // ignored, and no match returns null to the caller.
            if (_cursor.moveToFirst()) {
                _result = new NoticeDetailEntity();
                // version is read as a long and the other four numbers as ints, matching the
                // entity setters.
                _result.setVersion(_cursor.getLong(_cursorIndexOfVersion));
                _result.setMode(_cursor.getInt(_cursorIndexOfMode));
                _result.setWaitingTime(_cursor.getInt(_cursorIndexOfWaitingTime));
                _result.setDownloadApk(_cursor.getInt(_cursorIndexOfDownloadApk));
                _result.setNeverNotify(_cursor.getInt(_cursorIndexOfNeverNotify));
                final String _tmpTxt;
                // NULL text columns are checked with isNull and mapped to null explicitly before
                // being set on the entity.
                if (_cursor.isNull(_cursorIndexOfTxt)) {
                    _tmpTxt = null;
                } else {
                    _tmpTxt = _cursor.getString(_cursorIndexOfTxt);
                }
                _result.setTxt(_tmpTxt);
                final String _tmpUrl;
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _tmpUrl = null;
                } else {
                    _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                }
                _result.setUrl(_tmpUrl);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                _result.setTitle(_tmpTitle);
                final String _tmpBtnTitle;
                if (_cursor.isNull(_cursorIndexOfBtnTitle)) {
                    _tmpBtnTitle = null;
                } else {
                    _tmpBtnTitle = _cursor.getString(_cursorIndexOfBtnTitle);
                }
                _result.setBtnTitle(_tmpBtnTitle);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the query object goes back to the pool, because once
            // released the pooled object can be handed to another caller.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<NoticeDetailEntity> getAll() {
        // No argument slots are needed, so the pooled query is acquired with size 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM notice", 0);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
            final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
            final int _cursorIndexOfWaitingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "waitingTime");
            final int _cursorIndexOfDownloadApk = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadApk");
            final int _cursorIndexOfNeverNotify = CursorUtil.getColumnIndexOrThrow(_cursor, "neverNotify");
            final int _cursorIndexOfTxt = CursorUtil.getColumnIndexOrThrow(_cursor, "txt");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfBtnTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "btnTitle");
            // Pre-sized to the row count; with no rows the method returns an empty list, never
            // null.
            final List<NoticeDetailEntity> _result = new ArrayList<NoticeDetailEntity>(_cursor.getCount());
            // moveToNext from the starting position visits every row once; there is no ORDER BY,
            // so rows come back in whatever order SQLite yields.
            while(_cursor.moveToNext()) {
                final NoticeDetailEntity _item;
                _item = new NoticeDetailEntity();
                _item.setVersion(_cursor.getLong(_cursorIndexOfVersion));
                _item.setMode(_cursor.getInt(_cursorIndexOfMode));
                _item.setWaitingTime(_cursor.getInt(_cursorIndexOfWaitingTime));
                _item.setDownloadApk(_cursor.getInt(_cursorIndexOfDownloadApk));
                _item.setNeverNotify(_cursor.getInt(_cursorIndexOfNeverNotify));
                final String _tmpTxt;
                if (_cursor.isNull(_cursorIndexOfTxt)) {
                    _tmpTxt = null;
                } else {
                    _tmpTxt = _cursor.getString(_cursorIndexOfTxt);
                }
                _item.setTxt(_tmpTxt);
                final String _tmpUrl;
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _tmpUrl = null;
                } else {
                    _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                }
                _item.setUrl(_tmpUrl);
                final String _tmpTitle;
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _tmpTitle = null;
                } else {
                    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                }
                _item.setTitle(_tmpTitle);
                final String _tmpBtnTitle;
                if (_cursor.isNull(_cursorIndexOfBtnTitle)) {
                    _tmpBtnTitle = null;
                } else {
                    _tmpBtnTitle = _cursor.getString(_cursorIndexOfBtnTitle);
                }
                _item.setBtnTitle(_tmpBtnTitle);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteAll() {
        db.assertNotSuspendingTransaction();
        // The borrowed statement goes back through release in the outer finally even when the
        // transaction throws, so the next call can reuse it.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        try {
            db.beginTransaction();
            try {
                // Removes every row of notice; the count of deleted rows is discarded.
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
        // All columns are plain integers and strings, so no type converter classes are listed.
        return Collections.emptyList();
    }
}
