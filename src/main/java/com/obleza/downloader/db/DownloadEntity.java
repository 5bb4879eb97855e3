/*
 * Holds one old-downloader task for both storage and transfer: Room maps the fields not marked
 * @Ignore to columns, and Java serialization carries the object between components. Room builds
 * rows through the public no-arg constructor and the setters, because the two-argument constructor
 * is marked @Ignore. The transient fields drop out of serialization, so a received copy starts
 * with networkError and cancelled false and with speed and startTaskTime at zero. createTime is
 * @Ignore but not transient, so it travels with the object although Room does not store it.
 */
package com.obleza.downloader.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.obleza.downloader.db.room.M3U8Converters;
import com.obleza.downloader.db.room.MapConverters;
import com.obleza.downloader.model.M3U8;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A task of the old downloader: the row of the Room table `DownloadEntity` (Download.db) and of
 * the SQLite table `DownloadTask` (V3Download.db). It travels to the old DownloadService as an
 * intent extra, so it is Serializable.
 * <p>
 * States: 0 idle, 1 waiting, 2 queued, 3 started, 4 downloading, 5 stopped, 6 error, 7 done,
 * 8 deleted.
 */
@Entity
@TypeConverters({M3U8Converters.class, MapConverters.class})
public class DownloadEntity implements Serializable {

    // url is the primary key, so the DAO's INSERT OR REPLACE overwrites the row of any task with
    // the same url.
    @PrimaryKey
    @NonNull
    private String url = "";
    // Starts as the empty string rather than null, matching the NOT NULL text it is bound as in
    // the DAO.
    @NonNull
    private String videoName = "";
    private String coverUrl;
    private long videoId;
    private int state;
    private int episode;
    private float percent;
    private int sourceId;
    private int category;
    private int retryTime;
    private long watchTime;
    private long contentLength;
    private String filePath;
    private String errorMsg;
    private String fromUrl;
    private String episodeName;
    private String coverFilePath;
    // Stored as one text column through M3U8Converters, and rebuilt from that text on each read.
    private M3U8 m3u8;
    // Stored as one text column through MapConverters.
    private HashMap<String, String> header;
    private String fileDirPath;

    /** Kept only in V3Download.db. */
    @Ignore
    private long createTime;
    @Ignore
    private transient boolean networkError;
    @Ignore
    private transient long startTaskTime;
    @Ignore
    private transient long speed;
    // volatile, so a cancel() from one thread is seen by other threads calling isCancelled()
    // without a lock.
    @Ignore
    private transient volatile boolean cancelled;

    // Used by Room to build each entity read from the table before it calls the setters.
    public DownloadEntity() {
    }

    // Marked @Ignore so that Room does not pick this constructor for reading rows.
    @Ignore
    public DownloadEntity(@NonNull String url, @NonNull String videoName) {
        this.url = url;
        this.videoName = videoName;
    }

    /**
     * Name of the task's folder under the download dir, e.g. "A_5_2_3" for videoName "A",
     * videoId 5, sourceId 2 and episode 3.
     */
    public String getFileName() {
        // Built from the current fields on each call, so it changes whenever videoName, videoId,
        // sourceId or episode changes.
        return videoName + "_" + videoId + "_" + sourceId + "_" + episode;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    public void setUrl(@NonNull String url) {
        this.url = url;
    }

    @NonNull
    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(@NonNull String videoName) {
        this.videoName = videoName;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getEpisode() {
        return episode;
    }

    public void setEpisode(int episode) {
        this.episode = episode;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public long getWatchTime() {
        return watchTime;
    }

    public void setWatchTime(long watchTime) {
        this.watchTime = watchTime;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getFromUrl() {
        return fromUrl;
    }

    public void setFromUrl(String fromUrl) {
        this.fromUrl = fromUrl;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    public String getCoverFilePath() {
        return coverFilePath;
    }

    public void setCoverFilePath(String coverFilePath) {
        this.coverFilePath = coverFilePath;
    }

    public M3U8 getM3u8() {
        return m3u8;
    }

    public void setM3u8(M3U8 m3u8) {
        this.m3u8 = m3u8;
    }

    public HashMap<String, String> getHeader() {
        return header;
    }

    public void setHeader(HashMap<String, String> header) {
        this.header = header;
    }

    public String getFileDirPath() {
        return fileDirPath;
    }

    public void setFileDirPath(String fileDirPath) {
        this.fileDirPath = fileDirPath;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isNetworkError() {
        return networkError;
    }

    public void setNetworkError(boolean networkError) {
        this.networkError = networkError;
    }

    public long getStartTaskTime() {
        return startTaskTime;
    }

    public void setStartTaskTime(long startTaskTime) {
        this.startTaskTime = startTaskTime;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    // One-way: nothing in this class sets cancelled back to false.
    public void cancel() {
        this.cancelled = true;
    }
}
