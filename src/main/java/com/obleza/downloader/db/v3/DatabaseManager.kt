/*
 * Stores download task records in a SQLite table named DownloadTask and maps rows to and from
 * DownloadEntity objects. A single shared instance is created by initializeInstance with a helper
 * and fetched with getInstance, which throws until initialization has happened. Each public
 * operation opens the database through a reference counter, runs its work inside a transaction,
 * and calls close in its finally block, so the connection is closed only when the last user
 * releases it. Writes go through getContentValues, which converts the M3U8 object and headers to
 * strings, while reads go through getDataByCursor, which rebuilds entities and rejects rows
 * lacking a url or videoName. All public instance methods are synchronized on the instance, so
 * these steps do not interleave across threads.
 */
package com.obleza.downloader.db.v3

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.obleza.downloader.db.DownloadEntity
import com.obleza.downloader.model.M3U8
import app.download.db.DatabaseManager2
import java.util.concurrent.atomic.AtomicInteger
import json.JsonConverter

class DatabaseManager {
    /**
     * Projection used by getTask and getTasks; it leaves out header and m3u8, so rows read through
     * it come back without headers or M3U8 data, unlike allTasksWithM3U8, which queries every
     * column.
     */
    private val column = arrayOf(
        "url",
        "videoName",
        "videoId",
        "coverUrl",
        "episode",
        "episodeName",
        "sourceId",
        "category",
        "percent",
        "contentLength",
        "state",
        "watchTime",
        "createTime",
        "filePath",
        "retryTime",
        "fileDirPath",
    )

    /**
     * The one connection shared by all callers; it is set only by the opener that moves the
     * counter from 0 to 1 and is reused by every later opener until the counter returns to 0.
     */
    private var mDatabase: SQLiteDatabase? = null

    /**
     * Number of outstanding opens; each openWritableDatabase or getReadableDatabase call raises it
     * and each close lowers it, so two nested users take it 0→1→2→1→0, and only the final step
     * closes the database.
     */
    private val mOpenCounter: AtomicInteger = AtomicInteger()

    /**
     * Builds the column values written by insert, for both a new row and an update of an existing
     * one.
     */
    private fun getContentValues(task: DownloadEntity): ContentValues {
        val values = ContentValues()
        values.put("url", task.getUrl())
        values.put("videoName", task.getVideoName())
        values.put("coverUrl", task.getCoverUrl())
        values.put("videoId", task.getVideoId())
        values.put("watchTime", task.getWatchTime())
        values.put("contentLength", task.getContentLength())
        values.put("state", task.getState())
        values.put("episode", task.getEpisode())
        values.put("category", task.getCategory())
        values.put("percent", task.getPercent())
        values.put("sourceId", task.getSourceId())
        values.put("retryTime", task.getRetryTime())
        values.put("episodeName", task.getEpisodeName())
        values.put("filePath", task.getFilePath())
        values.put("fileDirPath", task.getFileDirPath())
        values.put("createTime", task.getCreateTime())
        // m3u8 and header are added only when present, so updating an existing row with a null
        // M3U8 or header leaves the stored value of that column unchanged rather than clearing it.
        if (task.getM3u8() != null) {
            val json = JsonConverter().toJson(task.getM3u8())
            values.put("m3u8", json)
        }
        if (task.getHeader() != null) {
            val header = DatabaseManager2().encodeHeaders(task.getHeader())
            values.put("header", header)
        }
        return values
    }

    @Synchronized
    fun close() {
        // Closes only when this release brings the count to zero; earlier releases leave the
        // shared connection open for other users.
        if (mOpenCounter.decrementAndGet() == 0) {
            mDatabase?.close()
        }
    }

    /**
     * from database to task entity
     * note:
     * url and videoName must be set, otherwise null is returned
     */
    private fun getDataByCursor(cursor: Cursor): DownloadEntity? {
        val task = DownloadEntity()
        // getColumnIndex returns -1 for a column absent from the cursor; header and m3u8 below
        // check for that because the column projection omits them.
        val index = cursor.getColumnIndex("url")
        val url: String? = if (cursor.isNull(index)) null else cursor.getString(index)
        if (TextUtils.isEmpty(url)) return null
        task.setUrl(url!!)
        var i = cursor.getColumnIndex("videoName")
        val videoName: String? =
            if (cursor.isNull(i)) null else cursor.getString(i)
        if (TextUtils.isEmpty(videoName)) return null
        task.setVideoName(videoName!!)
        i = cursor.getColumnIndex("coverUrl")
        task.setCoverUrl(if (cursor.isNull(i)) null else cursor.getString(i))
        i = cursor.getColumnIndex("videoId")
        // The cast-and-elvis expression always yields its default, so a NULL videoId becomes -1
        // while the other NULL numeric columns below become 0.
        task.setVideoId(if (cursor.isNull(i)) null as Long? ?: -1L else cursor.getLong(i))
        i = cursor.getColumnIndex("watchTime")
        task.setWatchTime(if (cursor.isNull(i)) null as Long? ?: 0L else cursor.getLong(i))
        i = cursor.getColumnIndex("contentLength")
        task.setContentLength(if (cursor.isNull(i)) null as Long? ?: 0L else cursor.getLong(i))
        i = cursor.getColumnIndex("state")
        task.setState(if (cursor.isNull(i)) null as Int? ?: 0 else cursor.getInt(i))
        i = cursor.getColumnIndex("episode")
        task.setEpisode(if (cursor.isNull(i)) null as Int? ?: 0 else cursor.getInt(i))
        i = cursor.getColumnIndex("category")
        task.setCategory(if (cursor.isNull(i)) null as Int? ?: 0 else cursor.getInt(i))
        i = cursor.getColumnIndex("percent")
        task.setPercent(if (cursor.isNull(i)) null as Float? ?: 0.0f else cursor.getFloat(i))
        i = cursor.getColumnIndex("sourceId")
        task.setSourceId(if (cursor.isNull(i)) null as Int? ?: 0 else cursor.getInt(i))
        i = cursor.getColumnIndex("retryTime")
        task.setRetryTime(if (cursor.isNull(i)) null as Int? ?: 0 else cursor.getInt(i))
        i = cursor.getColumnIndex("episodeName")
        task.setEpisodeName(if (cursor.isNull(i)) null else cursor.getString(i))
        i = cursor.getColumnIndex("filePath")
        task.setFilePath(if (cursor.isNull(i)) null else cursor.getString(i))
        i = cursor.getColumnIndex("fileDirPath")
        task.setFileDirPath(if (cursor.isNull(i)) null else cursor.getString(i))
        i = cursor.getColumnIndex("createTime")
        task.setCreateTime(if (cursor.isNull(i)) null as Long? ?: 0L else cursor.getLong(i))
        i = cursor.getColumnIndex("header")
        // i < 0 happens when the cursor came from the column projection, which lacks header; the
        // entity then gets no header.
        val header: String? = if (i < 0 || cursor.isNull(i)) null else cursor.getString(i)
        if (!TextUtils.isEmpty(header)) {
            task.setHeader(DatabaseManager2().decodeHeaders(header))
        }
        i = cursor.getColumnIndex("m3u8")
        val m3U8: String? = if (i < 0 || cursor.isNull(i)) null else cursor.getString(i)
        if (!TextUtils.isEmpty(m3U8)) {
            // Parses the stored JSON back into an M3U8; a NULL or empty column leaves the entity's
            // M3U8 unset.
            val m3U8Obj: M3U8? = JsonConverter().fromJson(m3U8, M3U8::class.java)
            task.setM3u8(m3U8Obj)
        }
        return task
    }

    /**
     * delete by unique column url
     *
     * @param url url
     */
    @Synchronized
    fun delete(url: String): Long {
        // A null database means the first open failed and already undid its count, so -1 is
        // returned without calling close.
        val database = openWritableDatabase() ?: return -1
        var number: Long = -1
        try {
            database.beginTransaction()
            // The result is the number of deleted rows, 0 when no row has this url; any exception
            // turns it into -1.
            number =
                database.delete("DownloadTask", "url=?", arrayOf(url))
                    .toLong()
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
            number = -1
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached and otherwise
            // rolls back; close must follow on every path so the count taken by
            // openWritableDatabase is released.
            database.endTransaction()
            close()
        }
        return number
    }

    /**
     * delete all data
     */
    @Synchronized
    fun deleteAll() {
        val db = openWritableDatabase() ?: return
        try {
            db.beginTransaction()
            // A null where clause removes every row in the table.
            db.delete("DownloadTask", null, null)
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
            close()
        }
    }

    @get:Synchronized
    val allTasksWithM3U8: ArrayList<DownloadEntity>?
        /**
         * get all tasks, reading every column including m3u8
         */
        get() {
            // Reads through the shared connection, which is the writable one if a writer opened it
            // first.
            val db = getReadableDatabase() ?: return null
            var cursor: Cursor? = null
            try {
                db.beginTransaction()
                // A null projection selects every column, so header and m3u8 reach getDataByCursor
                // here.
                cursor = db.query("DownloadTask", null, null, null, null, null, null, null)
                if (cursor == null) return null
                val models: ArrayList<DownloadEntity> = ArrayList<DownloadEntity>()
                // Marked successful before iterating; the transaction only reads, so committing it
                // writes nothing.
                db.setTransactionSuccessful()
                while (cursor.moveToNext()) {
                    // Rows missing url or videoName are skipped, so the list can be shorter than
                    // the row count; an exception yields null rather than a partial list.
                    val task = getDataByCursor(cursor) ?: continue
                    models.add(task)
                }
                return models
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor?.close()
                db.endTransaction()
                close()
            }
            return null
        }

    /**
     * get a readable database
     *
     * @return SQLiteDatabase
     */
    @Synchronized
    fun getReadableDatabase(): SQLiteDatabase? {
        // Only the first opener asks the helper for a database; later callers receive whatever
        // connection that first opener stored, readable or writable.
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            var opened = false
            try {
                mDatabase = mDatabaseHelper?.readableDatabase
                opened = mDatabase != null
            } finally {
                // Undoing the increment when the helper is missing or throws keeps the count from
                // staying above zero, so a later call tries to open again.
                if (!opened) mOpenCounter.decrementAndGet()
            }
        }
        return mDatabase
    }

    /**
     * get the first task matching the selection
     * you can query by selection such as: url, videoName
     *
     * @param selection     WHERE depending on the selectionArgs array
     * @param selectionArgs selection
     * @return task, or null if none matches
     */
    @Synchronized
    fun getTask(selection: String, selectionArgs: Array<String>): DownloadEntity? {
        val db = getReadableDatabase() ?: return null
        var cursor: Cursor? = null
        try {
            db.beginTransaction()
            cursor = db.query(
                "DownloadTask",
                column,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null,
            )
            if (cursor == null) return null
            db.setTransactionSuccessful()
            // Only the first matching row is converted; if it lacks url or videoName the result is
            // null even when later rows would qualify.
            if (!cursor.moveToFirst()) return null
            return getDataByCursor(cursor)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
            db.endTransaction()
            close()
        }
        return null
    }

    /**
     * get all task
     * you can query by selection such as: url, videoName
     *
     * @param selection     WHERE depending on the selectionArgs array
     * @param selectionArgs selection
     * @return task list
     */
    @Synchronized
    fun getTasks(selection: String?, selectionArgs: Array<String>?): ArrayList<DownloadEntity>? {
        val db = getReadableDatabase() ?: return null
        var cursor: Cursor? = null
        try {
            db.beginTransaction()
            // A null selection matches every row; the rows carry no header or m3u8 because of the
            // column projection.
            cursor = db.query(
                "DownloadTask",
                column,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null,
            )
            if (cursor == null) return null
            val models = ArrayList<DownloadEntity>()
            db.setTransactionSuccessful()
            while (cursor.moveToNext()) {
                val task = getDataByCursor(cursor) ?: continue
                models.add(task)
            }
            return models
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
            db.endTransaction()
            close()
        }
        return null
    }

    /**
     * Inserts the task as a new row, or updates the existing row
     * with the same unique column url.
     *
     * @param task task
     * @return id of the inserted row or number of updated rows, -1 on failure
     */
    @Synchronized
    fun insert(task: DownloadEntity): Long {
        val database = openWritableDatabase() ?: return -1
        var number: Long = -1
        try {
            // Looks for an existing row before the write transaction starts; query runs and ends
            // its own transaction on this connection under this method's open count.
            val url = query(database, task.getUrl())
            database.beginTransaction()
            val values = getContentValues(task)
            // A new url gives the rowid from insert, such as 7, or -1 if SQLite rejects the row;
            // an existing url gives the updated row count, such as 1.
            number = if (TextUtils.isEmpty(url)) {
                database.insert("DownloadTask", null, values)
            } else {
                (database.update(
                    "DownloadTask",
                    values,
                    "url=?",
                    arrayOf(task.getUrl()),
                )).toLong()
            }
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            // number stays -1 when the exception came before the write returned.
            e.printStackTrace()
        } finally {
            database.endTransaction()
            close()
        }
        return number
    }

    /**
     * get a writable database
     *
     * @return SQLiteDatabase
     */
    @Synchronized
    fun openWritableDatabase(): SQLiteDatabase? {
        // Same counting as getReadableDatabase; when this is the first open, the writable
        // connection becomes the one that readers share too.
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            var opened = false
            try {
                mDatabase = mDatabaseHelper?.writableDatabase
                opened = mDatabase != null
            } finally {
                if (!opened) mOpenCounter.decrementAndGet()
            }
        }
        return mDatabase
    }

    /**
     * query by unique column url
     *
     * @param db  SQLiteDatabase
     * @param url url
     * @return result has a data ? the data url : null
     */
    private fun query(db: SQLiteDatabase, url: String): String? {
        var cursor: Cursor? = null
        try {
            db.beginTransaction()
            cursor = db.query(
                "DownloadTask",
                arrayOf("url"),
                "url = ?",
                arrayOf(url),
                null,
                null,
                null,
            )
            db.setTransactionSuccessful()
            // Returns the stored url when a row matches, or null when none does or the column is
            // NULL; insert treats null or empty as no existing row.
            if (cursor != null && cursor.moveToNext()) {
                val index = cursor.getColumnIndexOrThrow("url")
                return if (cursor.isNull(index)) {
                    null
                } else {
                    cursor.getString(index)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Ends the transaction and closes the cursor but does not call close, because the
            // caller owns the open count.
            db.endTransaction()
            cursor?.close()
        }
        return null
    }

    @Synchronized
    fun trueClose() {
        // Closes the connection directly, leaving mOpenCounter unchanged.
        mDatabase?.close()
    }

    companion object {
        /**
         * Singleton and helper shared across all callers, both set once by initializeInstance.
         */
        private var instance: DatabaseManager? = null
        private var mDatabaseHelper: DownloadSQLiteHelper? = null

        /**
         * get DatabaseManager
         *
         * @return DatabaseManager
         */
        @Synchronized
        fun getInstance(): DatabaseManager? {
            // Calling before initializeInstance throws, so a returned value is never null.
            if (instance == null) {
                throw IllegalStateException(
                    DatabaseManager::class.java.simpleName +
                        " is not initialized, call initializeInstance(..) method first.",
                )
            }
            return instance
        }

        /**
         * init DatabaseManager
         *
         * @param helper DownloadSQLiteHelper
         */
        @Synchronized
        fun initializeInstance(helper: DownloadSQLiteHelper?) {
            // Only the first call stores its helper; later calls, even with a different helper,
            // are ignored. The inner check repeats the outer one while holding a lock on the class
            // object.
            if (instance == null) {
                synchronized(DatabaseManager::class.java) {
                    if (instance == null) {
                        instance = DatabaseManager()
                        mDatabaseHelper = helper
                    }
                }
            }
        }
    }
}
