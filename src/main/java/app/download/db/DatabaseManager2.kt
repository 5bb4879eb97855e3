/*
 * Stores download records in the VideoTable SQLite table through one shared instance, which
 * initializeInstance2 must create before getInstance is called. Each read or write method takes
 * the shared connection from openReadableDatabase or openWritableDatabase, which raise a reference
 * count. It hands the connection back in a finally block through releaseDatabase, so the
 * connection closes once no caller holds it. Cursor.toEntity and toContentValues map rows to
 * DownloadEntity objects and back. Headers are kept as one sorted key:value string, and m3u8
 * playlists are kept apart through CacheM3U8Utils when forK is true.
 */
package app.download.db

import android.app.Application
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Log
import androidx.core.database.getFloatOrNull
import androidx.core.database.getIntOrNull
import androidx.core.database.getLongOrNull
import androidx.core.database.getStringOrNull
import m3u8.M3u8Playlist
import app.download.utils.CacheM3U8Utils
import com.obleza.download.db.DownloadEntity
import java.util.Arrays
import java.util.concurrent.atomic.AtomicInteger

class DatabaseManager2 {
    /**
     * Shared connection, fetched by the open call that raises the count from 0 to 1 and reused by
     * every nested open until the count drops back to zero.
     */
    private var database: SQLiteDatabase? = null
    // Number of open handles; the database is closed when it drops back to zero.
    private val openCount = AtomicInteger()
    @Synchronized
    fun close() {
        // Closes the connection however many callers still hold it; openCount is left unchanged.
        if (database != null) database!!.close()
    }

    @Synchronized
    fun releaseDatabase() {
        // Only the release that brings the count back to zero closes the connection; with two
        // holders, the first release leaves the count at 1 and the connection open.
        if (openCount.decrementAndGet() == 0) {
            database?.close()
        }
    }

    @Synchronized
    fun deleteByUrl(url: String): Long {
        // -1 means no connection was available, the same value returned for a failed delete.
        val sDatabase = openWritableDatabase() ?: return -1
        var count: Long = -1
        try {
            sDatabase.beginTransaction()
            // count is the number of rows whose url equals the argument, so 0 means no row
            // matched.
            count = sDatabase.delete("VideoTable", "url=?", arrayOf(url)).toLong()
            sDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
            // The return inside catch still runs the finally block, so the transaction ends and
            // the connection is released.
            return -1
        } finally {
            sDatabase.endTransaction()
            // Released only after endTransaction, so the transaction is finished before the count
            // may close the connection.
            releaseDatabase()
        }
        return count
    }

    @Synchronized
    fun deleteAll() {
        val sDatabase = openWritableDatabase() ?: return
        try {
            sDatabase.beginTransaction()
            // A null where-clause deletes every row in VideoTable.
            sDatabase.delete("VideoTable", null, null)
            sDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            sDatabase.endTransaction()
            releaseDatabase()
        }
    }

    /**
     * 保存数据
     */
    @Synchronized
    fun saveEntity(task: DownloadEntity, forK: Boolean = false): Long {
        // url is the row key for both lookup and update, so a task without one is not stored.
        if (TextUtils.isEmpty(task.url)) {
            return -1
        }
        val sDatabase = openWritableDatabase() ?: return -1
        var save: Long = -1
        try {
            // findUrl runs its own short transaction before the write transaction begins; a
            // non-empty result means a row with this url already exists and is updated instead of
            // inserted.
            val trimUrl: String? = findUrl(sDatabase, task.url!!)
            // Building the values may also write the m3u8 playlist to the cache when forK is set,
            // before the row itself is written.
            val values = task.toContentValues(forK)
            sDatabase.beginTransaction()
            // The result is the new row id from insert, or the number of rows changed by update
            // (e.g. 1 for an existing url); it stays -1 if an exception is thrown.
            save =
                if (TextUtils.isEmpty(trimUrl)) sDatabase.insert("VideoTable", null, values) else sDatabase.update(
                    "VideoTable",
                    values,
                    "url=?",
                    arrayOf(task.url)
                ).toLong()
            sDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            sDatabase.endTransaction()
            releaseDatabase()
        }
        return save
    }



    @Synchronized
    fun openWritableDatabase(): SQLiteDatabase? {
        // Only the first holder, raising the count from 0 to 1, fetches the connection from the
        // helper; later callers share the stored one.
        if (openCount.incrementAndGet() == 1) {
            database = helper?.writableDatabase
        }
        return database
    }

    @Synchronized
    fun openReadableDatabase(): SQLiteDatabase? {
        // A readable request made while a writable connection is held gets that same writable
        // connection, since no new one is fetched.
        if (openCount.incrementAndGet() == 1) {
            database = helper?.readableDatabase
        }
        return database
    }

    @Synchronized
    fun queryEntity(
        selection: String?, selectionArgs: Array<String>?,
        forK: Boolean = false
    ): DownloadEntity? {
        // Returns null both when no connection is available and when no row matches or reading
        // fails.
        val sDatabase = openReadableDatabase() ?: return null
        var entity: DownloadEntity? = null
        var query: Cursor? = null
        try {
            sDatabase.beginTransaction()
            query = sDatabase.query("VideoTable", columns, selection, selectionArgs, null, null, null, null)
            sDatabase.setTransactionSuccessful()
            // Only the first matching row is mapped; any further matches are ignored.
            if (query.moveToFirst()) {
                entity = query.toEntity(forK)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The cursor is closed before the transaction ends and the connection is released.
            query?.close()
            sDatabase.endTransaction()
            releaseDatabase()
        }
        return entity
    }

    @Synchronized
    fun queryList(
        selection: String? = null,
        selectionArgs: Array<String>? = null, forK: Boolean = false
    ): ArrayList<DownloadEntity>? {
        val sDatabase = openReadableDatabase() ?: return null
        var entities: ArrayList<DownloadEntity>? = null
        var query: Cursor? = null
        try {
            sDatabase.beginTransaction()
            query = sDatabase.query("VideoTable", columns, selection, selectionArgs, null, null, null, null)
            // The list is created only after the query succeeds, so null from this method means
            // failure and an empty list means no matching rows.
            entities= ArrayList<DownloadEntity>()
            sDatabase.setTransactionSuccessful()
            while (query.moveToNext()) {
                // Rows without a url map to null and are skipped instead of ending the loop.
                val entity: DownloadEntity = query.toEntity(forK) ?: continue
                entities.add(entity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            query?.close()
            sDatabase.endTransaction()
            releaseDatabase()
        }
        return entities
    }

    @Synchronized
    fun findUrl(database: SQLiteDatabase, url: String): String? {
        var findFirst: String? = null
        var cursor: Cursor? = null
        try {
            database.beginTransaction()
            cursor = database.query(
                "VideoTable", arrayOf("url"),
                "url = ?", arrayOf(url), null, null, null
            )
            database.setTransactionSuccessful()
            if (cursor.moveToNext()) {
                // Yields the stored url of the first match, or null when nothing matched or the
                // query failed.
                findFirst = cursor.getStringOrNull(cursor.getColumnIndexOrThrow("url"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            database.endTransaction()
            cursor?.close()
        }
        return findFirst
    }

    companion object {
        /**
         * Both are set once by initializeInstance2 and are not replaced by later calls.
         */
        private var instance: DatabaseManager2? = null
        private var helper: DownloadDatabaseHelper? = null

        @Synchronized
        fun getInstance(): DatabaseManager2? {
            // Fails fast when called before initializeInstance2.
            if (instance == null) {
                throw IllegalStateException(
                    DatabaseManager2::class.java.simpleName
                            + " is not initialized, call initializeInstance(..) method first."
                )
            }
            return instance
        }

        @Synchronized
        fun initializeInstance2(application: Application) {
            if (instance == null) {
                synchronized(DatabaseManager2::class.java) {
                    // The second null check under the class lock makes a repeated call keep the
                    // first instance and helper.
                    if (instance == null) {
                        instance = DatabaseManager2()
                        // The helper lives in the companion, so the open methods return null if no
                        // helper has been set.
                        helper = DownloadDatabaseHelper(application)
                    }
                }
            }
        }
    }
    /**
     * Columns read by queryEntity and queryList; toEntity looks each name up, and toContentValues
     * writes the same names.
     */
    private val columns: Array<String> = arrayOf("url",
        "videoName",
        "videoId",
        "state",
        "episode",
        "sourceId",
        "category",
        "percent",
        "watchTime",
        "createTime",
        "downloadType",
        "contentLength",
        "playPath",
        "errorMessage",
        "header",
        "coverUrl",
        "fileRootPath",
        "episodeName",
        "extra",
        "tempContentLength",
        "coverFilePath",
        "skitsStatus")
    /**
     * Keys are sorted so that equal maps always give the same string, e.g. {b=" 2 ", a=1} becomes
     * "a:1,b:2". An entry whose trimmed value is empty still leaves its comma, so {a="", b=2}
     * gives ",b:2".
     */
    fun encodeHeaders(headers: Map<String, String>?): String? {
        if (headers == null) return null

        val keys = headers.keys.toTypedArray()
        Arrays.sort(keys)

        val sb = StringBuilder()
        for (i in keys.indices) {
            val value: String? = headers[keys[i]]?.let {
                it.trim()
            }
            if (!TextUtils.isEmpty(value)) {
                sb.append(keys[i]).append(':').append(value)
            }
            if (i != keys.size - 1) {
                sb.append(',')
            }
        }

        return sb.toString()

    }
    /**
     * Reverses encodeHeaders by splitting on commas. Pieces without ':', such as the empty one
     * left by a skipped entry, are dropped, so ",b:2" gives {b=2}.
     */
    fun decodeHeaders(value: String?): HashMap<String, String>? {
        if (value == null || TextUtils.isEmpty(value)) return null

        val values = value.split(",")
        val headers = HashMap<String, String>()
        var i = 0
        val j = values.size
        while (i < j) {
            // Split only at the first ':' so values such as URLs stay whole.
            val header = values[i].split(":", limit = 2)
            if (header.size >= 2)
                headers[header[0]] = header[1]
            ++i
        }

        return headers
    }

    /**
     * 解析数据
     * @param forK 是否加载m3u8数据
     */
    fun Cursor.toEntity(forK: Boolean): DownloadEntity? {
        // A row without a url cannot become an entity, so null is returned and queryList skips
        // that row.
        val url: String? = getStringOrNull(getColumnIndex("url"))
        if (TextUtils.isEmpty(url)) {
            return null
        }
        // Numeric columns that are null fall back to 0, except videoId, which falls back to -1L.
        val entith: DownloadEntity = DownloadEntity(url, getStringOrNull(getColumnIndex("videoName"))).also {
            it.status = getIntOrNull(getColumnIndex("state")) ?: 0
            it.videoId = getLongOrNull(getColumnIndex("videoId")) ?: -1L
            it.episode = getIntOrNull(getColumnIndex("episode")) ?: 0
            it.sourceId = getIntOrNull(getColumnIndex("sourceId")) ?: 0
            it.category = getIntOrNull(getColumnIndex("category")) ?: 0
            it.percent = getFloatOrNull(getColumnIndex("percent")) ?: 0.0f
            it.watchTime = getLongOrNull(getColumnIndex("watchTime")) ?: 0L
            it.createTime = getLongOrNull(getColumnIndex("createTime")) ?: 0L
            it.type = getIntOrNull(getColumnIndex("downloadType")) ?: 0
            it.fileSize = getLongOrNull(getColumnIndex("contentLength")) ?: 0L
            it.filePath = getStringOrNull(getColumnIndex("playPath"))
            it.errorMessage = getStringOrNull(getColumnIndex("errorMessage"))
            it.coverUrl = getStringOrNull(getColumnIndex("coverUrl"))

                it.coverFilePath = getStringOrNull(getColumnIndex("coverFilePath"))

            it.episodeName = getStringOrNull(getColumnIndex("episodeName"))
            it.fileRootPath = getStringOrNull(getColumnIndex("fileRootPath"))
            it.extra = getStringOrNull(getColumnIndex("extra"))
            it.tempContentLength = getLongOrNull(getColumnIndex("tempContentLength")) ?: 0L
            it.skitsStatus = getIntOrNull(getColumnIndex("skitsStatus")) ?: 0
        }
        val header: String? = getStringOrNull(getColumnIndex("header"))

        // The header stays unset when the column is null or empty; otherwise decodeHeaders
        // rebuilds it into a map.
        if (!TextUtils.isEmpty(header)) {
            entith.header = decodeHeaders(header)
        }

        // With forK, the playlist is loaded from the cache keyed by downloadTag, except for rows
        // whose status is 7.
        if (forK&&entith.status!=7) {

             entith.m3u8 = CacheM3U8Utils.loadM3u8(entith.downloadTag)

        }
        return entith


    }
    /**
     * 转成数据库可存储的对象
     * @param forK 是否存储m3u8数据
     */
    private fun DownloadEntity.toContentValues(forK: Boolean): ContentValues {
        // Every column except header is put even when its value is null, so an update overwrites
        // those fields with null. Header is skipped when null, which leaves an existing stored
        // header unchanged on update.
        val values = ContentValues()
        values.put("url", this.url)
        values.put("videoName", this.videoName)
        values.put("state", this.status)
        values.put("videoId", this.videoId)
        values.put("episode", this.episode)
        values.put("sourceId", this.sourceId)
        values.put("category", this.category)
        values.put("percent", this.percent)
        values.put("watchTime", this.watchTime)
        values.put("createTime", this.createTime)
        values.put("downloadType", this.type)
        values.put("contentLength", this.fileSize)
        values.put("playPath", this.filePath)
        values.put("coverUrl", this.coverUrl)
        values.put("errorMessage", this.errorMessage)
            values.put("coverFilePath", this.coverFilePath)

            values.put("episodeName", this.episodeName)
         values.put("fileRootPath", this.fileRootPath)
        values.put("extra",this.extra)
        values.put("tempContentLength", this.tempContentLength)
        values.put("skitsStatus", this.skitsStatus)
        if (this.header != null) values.put("header", encodeHeaders(this.header))

        // The playlist goes to the cache, not into the returned values, and this happens while the
        // values are built, before saveEntity begins its transaction.
        if (forK) {
            val m3u8DataEntity: M3u8Playlist? = this.m3u8
            if (m3u8DataEntity != null) {

                Log.e("ExchangeManager -> ","新表缓存m3u8 -> "+m3u8DataEntity.segments.size)
                    CacheM3U8Utils.saveM3u8(this.downloadTag, m3u8DataEntity)

            }
        }

        return values
    }
}
