/*
 * Creates the m3u8_video_download table in M3u8Download.db at version 1, with url as the primary
 * key. Its columns leave out percent, errorMsg and fileDirPath, which the Room DownloadEntity
 * table has. m3u8 and header are kept as plain TEXT.
 */
package com.obleza.downloader.db.old

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Helper for the oldest download table, m3u8_video_download, one row per url. Its columns are the
 * ones M3u8VideoDownloadDatabaseHelper writes.
 */
internal class M3U8DownloadSQLiteHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // Dropping first means onCreate always ends with exactly this schema, even when a table of
        // that name is already there.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        db.execSQL(
            "CREATE TABLE $TABLE_NAME(" +
                "url TEXT PRIMARY KEY, " +
                "videoName TEXT, " +
                "coverUrl TEXT, " +
                "videoId INTEGER, " +
                "state INTEGER, " +
                "episode INTEGER, " +
                "sourceId INTEGER, " +
                "category INTEGER, " +
                "retryTime INTEGER, " +
                "watchTime INTEGER, " +
                "contentLength BIGINT, " +
                "episodeName TEXT, " +
                "filePath TEXT, " +
                "coverFilePath TEXT, " +
                "fromUrl TEXT, " +
                "m3u8 TEXT, " +
                "header TEXT);"
        )
    }

    /**
     * With DATABASE_VERSION at 1, there is no older schema to migrate from.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Overridden as empty, so opening with a lower version does not throw, as SQLiteOpenHelper's
     * default would.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "M3u8Download.db"
        const val TABLE_NAME = "m3u8_video_download"
    }
}
