/*
 * Room row for one watched video, keyed by the caller-set videoId. It stores where playback stood:
 * the source id, episode position and time, plus a per-episode list. Room cannot store the list
 * directly, so VideoEpisodeConverter turns it into a single column value and back. isSelected
 * stays in memory only, and isSkitsVideo is derived from skitsStatus.
 */
package com.obleza.webplayer.db.entity;

import org.jetbrains.annotations.Nullable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import app.converter.VideoEpisodeConverter;

import java.util.ArrayList;

/**
 * Registers the converter for every field of this entity, which covers episodeList.
 */
@TypeConverters(VideoEpisodeConverter.class)
@Entity(tableName = "HistoryTable")
public final class HistoryEntity {
    /**
     * Not generated: saving the same videoId again hits the key conflict for that video instead of
     * adding a row.
     */
    @PrimaryKey(autoGenerate = false)
    private long videoId;
    @Nullable
    private String pic;
    @Nullable
    private String name;
    private long updateTime;
    /**
     * Starts at -1 rather than 0 until a source is set, so "no source yet" differs from source 0.
     */
    private int watchedSourceId = -1;
    /**
     * Defaults to 0 when never set.
     */
    private int watchedEpisodePos;
    private long watchedTime;

    /**
     * Not persisted; a loaded row always has false.
     */
    @Ignore
    private boolean isSelected;

    private int skitsStatus;

    /**
     * Null unless set; the converter decides how null is written.
     */
    @Nullable
    private ArrayList<VideoEpisodeEntity> episodeList;


    @Nullable
    public final ArrayList<VideoEpisodeEntity> getEpisodeList() {
        return this.episodeList;
    }

    @Nullable
    public final String getName() {
        return this.name;
    }

    @Nullable
    public final String getPic() {
        return this.pic;
    }

    public final int getSkitsStatus() {
        return this.skitsStatus;
    }

    public final long getUpdateTime() {
        return this.updateTime;
    }

    public final long getVideoId() {
        return this.videoId;
    }

    public final int getWatchedEpisodePos() {
        return this.watchedEpisodePos;
    }

    public final int getWatchedSourceId() {
        return this.watchedSourceId;
    }

    public final long getWatchedTime() {
        return this.watchedTime;
    }

    public final boolean isSelected() {
        return this.isSelected;
    }

    /**
     * true for any nonzero skitsStatus, for example 1; false only for 0.
     */
    public final boolean isSkitsVideo() {
        return this.skitsStatus != 0;
    }

    public final void setEpisodeList(@Nullable ArrayList<VideoEpisodeEntity> episodeList) {
        this.episodeList = episodeList;
    }

    public final void setName(@Nullable String name) {
        this.name = name;
    }

    public final void setPic(@Nullable String pic) {
        this.pic = pic;
    }

    public final void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public final void setSkitsStatus(int skitsStatus) {
        this.skitsStatus = skitsStatus;
    }

    public final void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public final void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public final void setWatchedEpisodePos(int watchedEpisodePos) {
        this.watchedEpisodePos = watchedEpisodePos;
    }

    public final void setWatchedSourceId(int watchedSourceId) {
        this.watchedSourceId = watchedSourceId;
    }

    public final void setWatchedTime(long watchedTime) {
        this.watchedTime = watchedTime;
    }
}
