/*
 * Room entity keeping one row per video id, each row holding that video's list of episode entities
 * in one column through the declared converter.
 */
package com.obleza.webplayer.db.entity;

import org.jetbrains.annotations.Nullable;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import app.converter.VideoEpisodeConverter;

import java.util.ArrayList;

@Entity(tableName = "VideoPlayHistoryTable")
@TypeConverters(VideoEpisodeConverter.class)
public final class VideoPlayHistoryEntity {

    @PrimaryKey(autoGenerate = false)
    private long videoId;

    /**
     * Nullable, so a row can hold no list at all, which differs from holding an empty one.
     */
    private @Nullable
    ArrayList<VideoEpisodeEntity> episodeList;

    public VideoPlayHistoryEntity() {
    }

    public final long getVideoId() {
        return videoId;
    }

    public final void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public final @Nullable ArrayList<VideoEpisodeEntity> getEpisodeList() {
        return episodeList;
    }

    public final void setEpisodeList(@Nullable ArrayList<VideoEpisodeEntity> episodeList) {
        this.episodeList = episodeList;
    }
}
