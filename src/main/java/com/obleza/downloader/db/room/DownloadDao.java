/*
 * Declares the Room queries for the downloadentity table: lookups by url, by video id combined
 * with episode, source id or state, and by state alone, plus insert-or-replace and deletes by url
 * or of every row. Room generates the implementation, DownloadDao_Impl, which the database class
 * creates. List queries give an empty list when nothing matches, and single-row queries give null.
 */
package com.obleza.downloader.db.room;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.obleza.downloader.db.DownloadEntity;

import java.util.List;

/**
 * The queries write the table name in lower case while the table is created as DownloadEntity;
 * SQLite matches table names without regard to case. insert uses REPLACE, so inserting an entity
 * whose url already exists overwrites that row instead of failing.
 */
@Dao
public interface DownloadDao {

    /**
     * Holds the same text as Companion.column, so a change to one has to be copied to the other.
     */
    @NotNull
    static String column = "url, videoName, coverUrl, videoId, state, episode, " +
            "percent, sourceId, category, watchTime, retryTime, contentLength," +
            " filePath, fromUrl, episodeName, coverFilePath, header, errorMsg, fileDirPath";

    /**
     * Points at the one Companion instance created when Companion is initialised.
     */
    @NotNull
    Companion Companion = DownloadDao.Companion.$$INSTANCE;

    /**
     * Returns every row whatever its state. getRunningTasks, below, keeps each row whose state
     * equals neither argument, so state values other than those two are counted as running.
     */
    @Nullable
    @Query("SELECT * FROM downloadentity")
    List<DownloadEntity> getAllTasks();

    //查询正在任务
    @Nullable
    @Query("SELECT * FROM downloadentity WHERE state!=:successStatus AND state!=:deleteStatus")
    List<DownloadEntity> getRunningTasks(int successStatus, int deleteStatus);

    /**
     * url is the table's primary key, so this yields at most one row, or null. delete likewise
     * removes at most one row.
     */
    @Nullable
    @Query("SELECT * FROM downloadentity WHERE url=:url")
    DownloadEntity getTaskByUrl(@Nullable String url);

    //根据视频名称，sourceId、episode查询视频是否再下载队列
    @Nullable
    @Query("SELECT * FROM downloadentity WHERE videoName=:videoName AND sourceId=:sourceId AND episode=:episode")
    List<DownloadEntity> getTasks(@Nullable String videoName, int sourceId, int episode);

    //根据videoId获取任务列表
    @Nullable
    @Query("SELECT * FROM downloadentity WHERE videoId=:videoId AND episode=:episode")
    List<DownloadEntity> getTasksByVideoIdAndEpisode(long videoId, int episode);

    //根据videoId获取任务列表
    @Nullable
    @Query("SELECT * FROM downloadentity WHERE videoId=:videoId AND sourceId=:sourceId")
    List<DownloadEntity> getTasksByVideoIdAndSourceId(long videoId, int sourceId);

    //根据videoId、sourceId、episode查询
    @Nullable
    @Query("SELECT * FROM downloadentity WHERE videoId=:videoId AND sourceId=:sourceId AND episode=:episode")
    DownloadEntity getTasksByVideoAndSourceIdAndEpisode(long videoId, int sourceId, int episode);

    //根据videoId和episode和status查询列表
    @Nullable
    @Query("SELECT * FROM downloadentity WHERE videoId=:videoId AND state=:status AND episode=:episode")
    List<DownloadEntity> getTaskByVideoIdAndEpisodeAndStatus(long videoId, int status, int episode);

    //根据videoId获取任务列表
    @Nullable
    @Query("SELECT * FROM downloadentity WHERE videoId=:videoId AND state=:status")
    List<DownloadEntity> getTasksByVideoIdAndStatus(long videoId, int status);

    //根据状态获取任务列表
    @Nullable
    @Query("SELECT * FROM downloadentity WHERE state=:targetStatus")
    List<DownloadEntity> getTasksByStatus(int targetStatus);

    //添加任务
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(@NotNull DownloadEntity entity);

    //删除全部
    @Query("DELETE FROM downloadentity")
    void deleteAll();

    //删除某一个
    @Query("DELETE FROM downloadentity WHERE url=:url")
    void delete(@NotNull String url);

    /**
     * Exposes the column list as a public constant on a single instance that callers reach through
     * the interface's Companion field.
     */
    final class Companion{
        @NotNull
        public static final String column = "url, videoName, coverUrl, videoId, state, episode, percent, sourceId, category, watchTime, retryTime, contentLength, filePath, fromUrl, episodeName, coverFilePath, header, errorMsg, fileDirPath";
        /**
         * The private constructor means this is the only instance.
         */
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }

}
