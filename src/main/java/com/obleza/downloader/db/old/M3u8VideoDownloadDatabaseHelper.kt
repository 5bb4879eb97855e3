/*
 * Stores and reads download records in the m3u8_video_download SQLite table through one lazily
 * created M3U8DownloadSQLiteHelper. getContentValues flattens a DownloadEntity into columns on the
 * way in, and getDataByCursor rebuilds it column by column on the way out, so the two must agree
 * on column names. markDownloadUpdateEvent is the write path: it looks a row up by url and then
 * updates or inserts, so url acts as the row key. Reads filter by url, by
 * videoId/episode/sourceId, or by state. Methods that query the database catch exceptions, log
 * them, and return -1, null, false or the rows gathered so far.
 */
package com.obleza.downloader.db.old

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Log
import com.obleza.downloader.db.DownloadEntity
import com.obleza.downloader.model.M3U8Seg
import app.download.db.DatabaseManager2
import json.JsonConverter
import org.json.JSONArray

/**
 * The Context is used only to build the helper on first use. No method here switches threads, so
 * callers decide which thread the disk work runs on.
 */
internal class M3u8VideoDownloadDatabaseHelper constructor(private val context: Context) {
    /**
     * This is created on first access by any database method or by close(). Every read and write
     * then goes through this single helper instance.
     */
    private val mSQLiteHelper by lazy {
        M3U8DownloadSQLiteHelper(context)
    }

    /**
     * Each entity field goes to the column of the same name. m3u8 is stored as JSON text and
     * header through encodeHeaders, and each is put only when non-null. Because update() writes
     * only the keys present, updating with a null m3u8 or header leaves the stored column
     * unchanged rather than clearing it.
     */
    private fun getContentValues(item: DownloadEntity): ContentValues {
        val values = ContentValues()
        values.put("videoId", item.videoId)
        values.put("state", item.state)
        values.put("episode", item.episode)
        values.put("sourceId", item.sourceId)
        values.put("retryTime", item.retryTime)
        values.put("watchTime", item.watchTime)
        values.put("contentLength", item.contentLength)
        values.put("url", item.url)
        values.put("coverUrl", item.coverUrl)
        values.put("videoName", item.videoName)
        values.put("episodeName", item.episodeName)
        values.put("filePath", item.filePath)
        values.put("coverFilePath", item.coverFilePath)
        item.m3u8?.let { values.put("m3u8", JsonConverter().toJson(it)) }
        item.header?.let {
            values.put("header", DatabaseManager2().encodeHeaders(it))
        }
        values.put("fromUrl", item.fromUrl)
        values.put("category", item.category)
        return values
    }

    /**
     * The caller must already have moved the cursor onto a row. Required columns use
     * getColumnIndexOrThrow, so a table lacking any of them throws IllegalArgumentException, which
     * the calling query methods catch. The m3u8 column is never read back here.
     */
    private fun getDataByCursor(cursor: Cursor): DownloadEntity {
        val url = cursor.getString(
            cursor.getColumnIndexOrThrow(
                "url"
            )
        )
        val videoName = cursor.getString(
            cursor.getColumnIndexOrThrow(
                "videoName"
            )
        )
        val coverUrl = cursor.getString(
            cursor.getColumnIndexOrThrow(
                "coverUrl"
            )
        )
        val entity = DownloadEntity()
        entity.url = url
        entity.videoName = videoName
        entity.coverUrl = coverUrl
        entity.videoId = cursor.getLong(
            cursor.getColumnIndexOrThrow(
                "videoId"
            )
        )
        entity.watchTime =
            cursor.getLong(cursor.getColumnIndexOrThrow("watchTime"))
        entity.contentLength =
            cursor.getLong(cursor.getColumnIndexOrThrow("contentLength"))
        entity.state =
            cursor.getInt(cursor.getColumnIndexOrThrow("state"))
        entity.episode =
            cursor.getInt(cursor.getColumnIndexOrThrow("episode"))
        entity.sourceId =
            cursor.getInt(cursor.getColumnIndexOrThrow("sourceId"))
        entity.retryTime =
            cursor.getInt(cursor.getColumnIndexOrThrow("retryTime"))
        entity.episodeName =
            cursor.getString(cursor.getColumnIndexOrThrow("episodeName"))
        entity.filePath =
            cursor.getString(cursor.getColumnIndexOrThrow("filePath"))
        entity.coverFilePath =
            cursor.getString(cursor.getColumnIndexOrThrow("coverFilePath"))
        val header =
            cursor.getString(cursor.getColumnIndexOrThrow("header"))
        // TextUtils.isEmpty treats both a SQL NULL and an empty string as empty, so either one
        // skips decoding and leaves entity.header untouched.
        if (!TextUtils.isEmpty(header)) {
            entity.header = DatabaseManager2().decodeHeaders(header)
        }
        // fromUrl and category may be missing in older tables
        var colIndex = cursor.getColumnIndex("fromUrl")
        // A negative index means the column is absent, and the field then keeps its DownloadEntity
        // default instead of throwing.
        if (colIndex >= 0) {
            // The explicit isNull check stores a real null for a NULL cell.
            entity.fromUrl = if (cursor.isNull(colIndex)) {
                null
            } else {
                cursor.getString(colIndex)
            }
        }
        colIndex = cursor.getColumnIndex("category")
        if (colIndex >= 0) {
            entity.category =
                cursor.getInt(cursor.getColumnIndex("category"))
        }
        return entity
    }

    /**
     * SQLiteDatabase.insert reports an SQL error by returning -1 rather than throwing, so ret is
     * either the new row ID or -1. The catch covers exceptions from getContentValues or the
     * transaction calls.
     */
    private fun insertVideoDownloadInfo(sqLiteDatabase: SQLiteDatabase?, item: DownloadEntity): Long {
        if (sqLiteDatabase == null) {
            return -1L
        }
        var ret: Long = -1L
        sqLiteDatabase.beginTransaction()
        try {
            ret = sqLiteDatabase.insert(
                "m3u8_video_download",
                null,
                getContentValues(item)
            )
            sqLiteDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "insertVideoDownloadInfo failed, exception = " + e.message)
        } finally {
            sqLiteDatabase.endTransaction()
        }
        return ret
    }

    /**
     * Reads column 0 of the first row whose url matches. The task counts as present only if that
     * value is non-empty, so a match whose first column is NULL or empty reads as absent.
     */
    private fun isTaskInfoExistInTable(sqLiteDatabase: SQLiteDatabase?, item: DownloadEntity): Boolean {
        if (sqLiteDatabase == null) {
            return false
        }
        var id: String? = ""
        var cursor: Cursor? = null
        try {
            cursor = sqLiteDatabase.query(
                "m3u8_video_download",
                null,
                "url = ?",
                arrayOf(item.url),
                null,
                null,
                null,
                null
            )
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getString(0)
                return !TextUtils.isEmpty(id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "isTaskInfoExistInTable query failed, exception = " + e.message)
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Overwrites the columns held in getContentValues for every row with this url. ret is the
     * number of rows changed: 0 when none match, and -1 only for a null database or an exception.
     */
    private fun updateDownloadProgressInfo(sqLiteDatabase: SQLiteDatabase?, item: DownloadEntity): Long {
        if (sqLiteDatabase == null) {
            return -1
        }
        var ret: Long = -1
        sqLiteDatabase.beginTransaction()
        try {
            ret = sqLiteDatabase.update(
                "m3u8_video_download",
                getContentValues(item),
                "url = ?",
                arrayOf(item.url)
            ).toLong()
            sqLiteDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "updateVideoDownloadInfo failed, exception = " + e.message)
        } finally {
            sqLiteDatabase.endTransaction()
        }
        return ret
    }

    /**
     * Because close() goes through the lazy property, calling it before any query first creates
     * the helper. Any exception is printed and dropped.
     */
    fun close() {
        try {
            mSQLiteHelper.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null whereClause makes delete remove every row of the table. The outcome is only logged,
     * never returned.
     */
    fun deleteAllDownloadInfos() {
        val sqLiteDatabase = mSQLiteHelper.writableDatabase ?: return
        sqLiteDatabase.beginTransaction()
        try {
            sqLiteDatabase.delete("m3u8_video_download", null, null)
            sqLiteDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "deleteAllDownloadInfos failed, exception = " + e.message)
        } finally {
            sqLiteDatabase.endTransaction()
        }
    }

    /**
     * Returns the count of deleted rows: 0 means no row had this url, and -1 means the database
     * was null or the delete threw.
     */
    fun deleteDownloadItemByUrl(url: String): Int {
        val sqLiteDatabase = mSQLiteHelper.writableDatabase ?: return -1
        var result = -1
        sqLiteDatabase.beginTransaction()
        try {
            result = sqLiteDatabase.delete(
                "m3u8_video_download",
                "url = ? ",
                arrayOf(url)
            )
            sqLiteDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "deleteDownloadItemByUrl failed, exception = " + e.message)
        } finally {
            sqLiteDatabase.endTransaction()
        }
        return result
    }

    /**
     * No orderBy is given, so rows come back in whatever order SQLite yields. If getDataByCursor
     * throws partway, the catch keeps the rows already added, so a caller can get a partial list
     * rather than an empty one.
     */
    fun getAllDownloadTasks(): ArrayList<DownloadEntity> {
        val result = ArrayList<DownloadEntity>()
        val sqLiteDatabase = mSQLiteHelper.readableDatabase ?: return result
        var cursor: Cursor? = null
        try {
            cursor = sqLiteDatabase.query(
                "m3u8_video_download",
                null,
                null,
                null,
                null,
                null,
                null
            )
            if (cursor == null) {
                return result
            }
            while (cursor.moveToNext()) {
                result.add(getDataByCursor(cursor))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "allDownloadTasks failed, exception = " + e.message)
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Matches on all three keys, passed as strings. For videoId 42, episode 3 and sourceId 1 the
     * arguments are "42", "3" and "1". Only the first matching row is returned; null means no
     * match, a null cursor or an exception.
     */
    fun getDownloadTask(videoId: Long, episode: Int, sourceId: Int): DownloadEntity? {
        val sqLiteDatabase = mSQLiteHelper.readableDatabase ?: return null
        var data: DownloadEntity? = null
        var cursor: Cursor? = null
        try {
            cursor = sqLiteDatabase.query(
                "m3u8_video_download",
                null,
                "videoId = ? AND episode = ? AND sourceId = ?",
                arrayOf(videoId.toString(), episode.toString(), sourceId.toString()),
                null,
                null,
                null,
                null
            )
            if (cursor == null) {
                return null
            }
            if (cursor.moveToNext()) {
                data = getDataByCursor(cursor)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "getDownloadTask failed, exception = " + e.message)
        } finally {
            cursor?.close()
        }
        return data
    }

    /**
     * Unlike the other list readers, this returns null instead of a partial list when the cursor
     * is null or any row fails to load. An empty list means the query ran but no row of this
     * videoId had state 7.
     */
    fun getDownloadTaskByVideoId(videoId: Long): ArrayList<DownloadEntity>? {
        val sqLiteDatabase = mSQLiteHelper.readableDatabase ?: return null
        var cursor: Cursor? = null
        try {
            cursor = sqLiteDatabase.query(
                "m3u8_video_download",
                null,
                "videoId = ? AND state = ?",
                arrayOf(videoId.toString(), "7"),
                null,
                null,
                null,
                null
            )
            if (cursor == null) {
                return null
            }
            val data: ArrayList<DownloadEntity> = arrayListOf()
            while (cursor.moveToNext()) {
                data.add(getDataByCursor(cursor))
            }
            return data
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "getDownloadTaskByVideoId failed, exception = " + e.message)
            return null
        } finally {
            cursor?.close()
        }
    }

    /**
     * No selection is applied, so rows in every state come back, the same set getAllDownloadTasks
     * reads. An exception keeps the rows already added.
     */
    fun getDownloadingInfos(): ArrayList<DownloadEntity> {
        val result = ArrayList<DownloadEntity>()
        val sqLiteDatabase = mSQLiteHelper.readableDatabase ?: return result
        try {
            val cursor = sqLiteDatabase.query(
                "m3u8_video_download",
                null,
                null,
                null,
                null,
                null,
                null,
                null
            )
            if (cursor == null) {
                return result
            }
            while (cursor.moveToNext()) {
                result.add(getDataByCursor(cursor))
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "downloadingInfos failed, exception = " + e.message)
        }
        return result
    }

    /**
     * Only rows whose state equals 7 are returned. use closes the cursor even when getDataByCursor
     * throws, and the catch then keeps any rows already added.
     */
    fun getSuccessDownloads(): ArrayList<DownloadEntity> {
        val result = ArrayList<DownloadEntity>()
        val sqLiteDatabase = mSQLiteHelper.readableDatabase ?: return result
        try {
            val cursor = sqLiteDatabase.query(
                "m3u8_video_download",
                null,
                "state = ?",
                arrayOf("7"),
                null,
                null,
                null,
                null
            )
            cursor?.use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(getDataByCursor(cursor))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "successDownloads failed, exception = " + e.message)
        }
        return result
    }

    /**
     * Entries that are not JSON objects are skipped, so the list can be shorter than len, which
     * only sets the initial capacity. Missing keys fall back to org.json defaults: empty strings,
     * 0, false, and NaN for duration. For [{"url":"a","index":2}, 5] the result is one segment
     * with url "a", index 2, the other strings empty and duration NaN.
     */
    fun getTsList(array: JSONArray?): ArrayList<M3U8Seg>? {
        if (array == null) return null
        val len = array.length()
        val list = ArrayList<M3U8Seg>(len)
        for (i in 0 until len) {
            val seg = M3U8Seg()
            val item = array.optJSONObject(i)
            if (item != null) {
                seg.url = item.optString("url")
                seg.name = item.optString("name")
                seg.parentUrl = item.optString("parentUrl")
                seg.method = item.optString("method")
                seg.keyUri = item.optString("keyUri")
                seg.keyIV = item.optString("keyIV")
                seg.initSegmentUri = item.optString("initSegmentUri")
                seg.segmentByteRange = item.optString("segmentByteRange")
                seg.index = item.optInt("index")
                seg.sequence = item.optInt("sequence")
                seg.retryCount = item.optInt("retryCount")
                seg.tsSize = item.optLong("tsSize")
                seg.contentLength = item.optLong("contentLength")
                seg.duration = item.optDouble("duration").toFloat()
                seg.hasDiscontinuity = item.optBoolean("hasDiscontinuity")
                seg.hasKey = item.optBoolean("hasKey")
                seg.hasInitSegment = item.optBoolean("hasInitSegment")
                list.add(seg)
            }
        }
        return list
    }

    /**
     * One qualifying row is enough, so only the state column is selected and the cursor is
     * advanced once. Stored states 7, 8 and 3 give true because of the 3. A table holding only 7
     * and 8, or no rows at all, gives false.
     */
    fun hasDownloadingTask(): Boolean {
        val sqLiteDatabase = mSQLiteHelper.readableDatabase ?: return false
        var result = false
        var cursor: Cursor? = null
        try {
            // any row whose state is neither 7 nor 8 counts as still downloading
            cursor = sqLiteDatabase.query(
                "m3u8_video_download",
                arrayOf("state"),
                "state != ? AND state != ?",
                arrayOf(
                    "7",
                    "8"
                ),
                null,
                null,
                null,
                null
            )
            if (cursor == null) {
                return false
            }
            if (cursor.moveToNext()) {
                result = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "hasDownloadingTask failed, exception = " + e.message)
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Returns the first row with exactly this url, or null when none matches, the cursor is null
     * or reading fails. The result is the same row getDownloadTask(url) yields.
     */
    fun isAddedTask(url: String): DownloadEntity? {
        val sqLiteDatabase = mSQLiteHelper.readableDatabase ?: return null
        var downloadEntity: DownloadEntity? = null
        var cursor: Cursor? = null
        try {
            cursor = sqLiteDatabase.query(
                "m3u8_video_download",
                null,
                "url = ?",
                arrayOf(url),
                null,
                null,
                null,
                null
            )
            if (cursor == null) {
                return null
            }
            if (cursor.moveToNext()) {
                downloadEntity = getDataByCursor(cursor)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "isAddedTask failed, exception = " + e.message)
        } finally {
            cursor?.close()
        }
        return downloadEntity
    }

    /**
     * An existing row with this url is updated; otherwise a new row is inserted. The returned
     * number means different things per branch: a row count after an update and a row ID after an
     * insert, with -1 for failure in either case.
     */
    fun markDownloadUpdateEvent(item: DownloadEntity): Long {
        val sqLiteDatabase = mSQLiteHelper.writableDatabase ?: return -1L
        var ret: Long = -1
        ret = if (isTaskInfoExistInTable(sqLiteDatabase, item)) {
            updateDownloadProgressInfo(sqLiteDatabase, item)
        } else {
            insertVideoDownloadInfo(sqLiteDatabase, item)
        }
        return ret
    }

    /**
     * This is the same url lookup as isAddedTask. SQLite parses "url=?" and "url = ?" identically.
     */
    fun getDownloadTask(url: String): DownloadEntity? {
        val sqLiteDatabase = mSQLiteHelper.readableDatabase ?: return null
        var downloadEntity: DownloadEntity? = null
        var cursor: Cursor? = null
        try {
            cursor = sqLiteDatabase.query(
                "m3u8_video_download",
                null,
                "url=?",
                arrayOf(url),
                null,
                null,
                null,
                null
            )
            if (cursor == null) {
                return null
            }
            if (cursor.moveToNext()) {
                downloadEntity = getDataByCursor(cursor)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("NewDB", "getDownloadTask failed, exception = " + e.message)
        } finally {
            cursor?.close()
        }
        return downloadEntity
    }
}
