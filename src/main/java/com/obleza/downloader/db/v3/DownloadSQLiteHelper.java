/*
 * Creates and opens a local SQLite database holding one table of download tasks, one row per URL.
 * The constructor fixes the file name and version; the framework calls onCreate the first time the
 * file is missing, and that builds the table through createVideoDownloadInfoTable. Column names
 * live in Columns, so code that reads or writes rows can share the same strings as the CREATE
 * statement. onUpgrade only writes a log entry and leaves the schema and rows unchanged.
 */
package com.obleza.downloader.db.v3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DownloadSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes the framework call onUpgrade instead of onCreate on existing
     * installs, so a schema change here also needs matching upgrade code.
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * File name of the database in the app's database directory.
     */
    private static final String DATABASE_NAME = "V3Download.db";

    public static final String TABLE_VIDEO_DOWNLOAD_INFO = "DownloadTask";

    /**
     * Every constant here must match a column in the CREATE statement below, or queries using it
     * fail with no such column.
     */
    public static class Columns {
        public static final String URL = "url";
        public static final String VIDEO_NAME = "videoName";
        public static final String COVER_URL = "coverUrl";
        public static final String VIDEO_ID = "videoId";
        public static final String STATE = "state";
        public static final String PERCENT = "percent";
        public static final String EPISODE = "episode";
        public static final String SOURCE_ID = "sourceId";
        public static final String CATEGORY = "category";
        public static final String RETRY_TIME = "retryTime";
        public static final String WATCH_TIME = "watchTime";
        public static final String CONTENT_LENGTH = "contentLength";
        public static final String EPISODE_NAME = "episodeName";
        public static final String FILE_PATH = "filePath";
        public static final String CREATE_TIME = "createTime";
        public static final String FILE_DIR_PATH = "fileDirPath";
        public static final String M3U8 = "m3u8";
        public static final String HEADER = "header";

    }

    /**
     * Only records the name and version; the file is not opened until a readable or writable
     * database is first requested.
     */
    public DownloadSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createVideoDownloadInfoTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The schema and existing rows stay as they are on any version change.
        Log.e("DatabaseUtils","旧表数据条数 -> onUpgrade");
    }

    /**
     * An empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so
     * opening with a lower version keeps the current table.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void createVideoDownloadInfoTable(SQLiteDatabase db) {
        // Dropping first lets this run on a database that already has the table: the table is
        // rebuilt empty instead of CREATE TABLE failing.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO_DOWNLOAD_INFO);
        // url is the primary key, so a second insert with the same url fails or replaces,
        // depending on the insert call. Under SQLite affinity rules, NUMBER gives percent NUMERIC
        // affinity and BIGINT gives contentLength INTEGER affinity.
        String sql = "CREATE TABLE " + TABLE_VIDEO_DOWNLOAD_INFO + "(" +
                Columns.URL + " TEXT PRIMARY KEY, " +
                Columns.VIDEO_NAME + " TEXT, " +
                Columns.COVER_URL + " TEXT, " +
                Columns.VIDEO_ID + " INTEGER, " +
                Columns.STATE + " INTEGER, " +
                Columns.PERCENT + " NUMBER, " +
                Columns.EPISODE + " INTEGER, " +
                Columns.SOURCE_ID + " INTEGER, " +
                Columns.CATEGORY + " INTEGER, " +
                Columns.RETRY_TIME + " INTEGER, " +
                Columns.WATCH_TIME + " INTEGER, " +
                Columns.CONTENT_LENGTH + " BIGINT, " +
                Columns.EPISODE_NAME + " TEXT, " +
                Columns.FILE_PATH + " TEXT, " +
                Columns.CREATE_TIME + " INTEGER, " +
                Columns.FILE_DIR_PATH + " TEXT, " +
                Columns.M3U8 + " TEXT, " +
                 Columns.HEADER + " TEXT);";
        db.execSQL(sql);
    }
}
