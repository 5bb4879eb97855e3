/*
 * Carries one download task between components as a Parcelable, next to fields that the queue uses
 * only at runtime. writeToParcel and CREATOR must write and read the same fields in the same
 * order. The first two strings go to the constructor and the rest are set afterwards. m3u8 and the
 * runtime fields needsResume, speed, flag, retryNum and isSelected are not parcelled, so a copy
 * rebuilt from a parcel has them at their defaults. updateTime is carried.
 */
package com.obleza.download.db

import android.os.Parcel
import android.os.Parcelable
import m3u8.M3u8Playlist
import java.security.MessageDigest

/**
 * A download task of the new downloader: one row of VideoTable (see DatabaseManager2) plus the
 * state the download manager keeps while the task is queued.
 * Status: 1 pending, 2 preparing, 3 started, 4 downloading, 5 paused, 6 failed, 7 done, 8 deleted.
 * Type: 0 m3u8, 1 proxy, 2 media3.
 */
class DownloadEntity(url: String?, var videoName: String?) : Parcelable {
    /**
     * A null url becomes the empty string, so url and downloadTag never see null.
     */
    var url: String = url ?: ""
    var status: Int = 0
    var videoId: Long = -1L
    var episode: Int = 0
    var sourceId: Int = 0
    var category: Int = 0
    var percent: Float = 0f
    var watchTime: Long = 0L
    /**
     * Set when the object is built; a parcelled copy gets the sender's value back, because
     * createTime is both written and read.
     */
    var createTime: Long = System.currentTimeMillis()
    var type: Int = 0
    /** Bytes downloaded; the file size once done. */
    var fileSize: Long = 0L
    var filePath: String? = null
    var errorMessage: String? = null
    var coverUrl: String? = null
    var coverFilePath: String? = null
    var episodeName: String? = null
    var fileRootPath: String? = null
    var extra: String? = null
    var tempContentLength: Long = 0L
    var skitsStatus: Int = 0
    /**
     * Parcelled with writeSerializable, which HashMap supports; a null map is carried as null.
     */
    var header: HashMap<String, String>? = null

    /** Kept in CacheM3U8Utils under downloadTag, not in the row. */
    var m3u8: M3u8Playlist? = null

    // Runtime state of the queue, not stored
    var updateTime: Long = 0L
    var needsResume: Boolean = false
    var speed: Long = 0L
    var flag: Int = 0
    var retryNum: Int = 0
    var isSelected: Boolean = false

    /** Stable per url: names the task directory, the playlist cache entry and the media3 request id. */
    val downloadTag: String
        get() = MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Each write here has a read at the same position in createFromParcel; adding, removing or
     * reordering a field on one side only shifts every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(videoName)
        dest.writeInt(status)
        dest.writeLong(videoId)
        dest.writeInt(episode)
        dest.writeInt(sourceId)
        dest.writeInt(category)
        dest.writeFloat(percent)
        dest.writeLong(watchTime)
        dest.writeLong(createTime)
        dest.writeInt(type)
        dest.writeLong(fileSize)
        dest.writeString(filePath)
        dest.writeString(errorMessage)
        dest.writeString(coverUrl)
        dest.writeString(coverFilePath)
        dest.writeString(episodeName)
        dest.writeString(fileRootPath)
        dest.writeString(extra)
        dest.writeLong(tempContentLength)
        dest.writeInt(skitsStatus)
        dest.writeSerializable(header)
        dest.writeLong(updateTime)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadEntity> = object : Parcelable.Creator<DownloadEntity> {
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            override fun createFromParcel(source: Parcel): DownloadEntity {
                // The first two reads match the first two writes, url then videoName; a null url
                // read back turns into the empty string through the constructor.
                return DownloadEntity(source.readString(), source.readString()).apply {
                    status = source.readInt()
                    videoId = source.readLong()
                    episode = source.readInt()
                    sourceId = source.readInt()
                    category = source.readInt()
                    percent = source.readFloat()
                    watchTime = source.readLong()
                    createTime = source.readLong()
                    type = source.readInt()
                    fileSize = source.readLong()
                    filePath = source.readString()
                    errorMessage = source.readString()
                    coverUrl = source.readString()
                    coverFilePath = source.readString()
                    episodeName = source.readString()
                    fileRootPath = source.readString()
                    extra = source.readString()
                    tempContentLength = source.readLong()
                    skitsStatus = source.readInt()
                    // readSerializable returns a Serializable, so the cast relies on writeToParcel
                    // having written the header map at this position.
                    header = source.readSerializable() as HashMap<String, String>?
                    updateTime = source.readLong()
                }
            }

            // Backs Parcelable array reads; the slots start null and are filled by the caller.
            override fun newArray(size: Int): Array<DownloadEntity?> = arrayOfNulls(size)
        }
    }
}
