/*
 * Opens the download database through SQLiteOpenHelper, which calls onCreate on first open and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. The schema is one table keyed
 * by url. An upgrade throws the old rows away instead of migrating them.
 */
package app.download.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The new downloader's database: one VideoTable row per task, keyed by url. The columns are the
 * ones DatabaseManager2 reads and writes.
 */
class DownloadDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * IF NOT EXISTS lets onUpgrade call this after its drop without error. url is a NOT NULL
     * primary key, so a second plain insert with the same url conflicts.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS VideoTable (" +
                    "url TEXT PRIMARY KEY NOT NULL, " +
                    "videoName TEXT, " +
                    "videoId INTEGER, " +
                    "state INTEGER, " +
                    "episode INTEGER, " +
                    "sourceId INTEGER, " +
                    "category INTEGER, " +
                    "percent REAL, " +
                    "watchTime INTEGER, " +
                    "createTime INTEGER, " +
                    "downloadType INTEGER, " +
                    "contentLength INTEGER, " +
                    "playPath TEXT, " +
                    "errorMessage TEXT, " +
                    "header TEXT, " +
                    "coverUrl TEXT, " +
                    "fileRootPath TEXT, " +
                    "episodeName TEXT, " +
                    "extra TEXT, " +
                    "tempContentLength INTEGER, " +
                    "coverFilePath TEXT, " +
                    "skitsStatus INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every saved task is lost here: raising DATABASE_VERSION from 1 to 2 leaves an empty
        // VideoTable.
        db.execSQL("DROP TABLE IF EXISTS VideoTable")
        onCreate(db)
    }

    companion object {
        const val DATABASE_NAME = "WBDownload.db"
        /**
         * Raising this on an installed app runs onUpgrade, which wipes the table.
         */
        const val DATABASE_VERSION = 1
    }
}
