/*
 * Room entity for one playlist entry of web video, holding its address, display name, size, type,
 * play time and a row id that Room assigns.
 */
package com.obleza.webplayer.db.entity;

import org.jetbrains.annotations.Nullable;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * No table name is given, so Room names the table after the class.
 */
@Entity
public final class WebPlayListEntity {

    /**
     * While it is 0, Room generates a new id on insert; a nonzero value is used as the key as
     * given.
     */
    @PrimaryKey(autoGenerate = true)
    private long _id;

    private long playTime;

    private long size;

    /*
     * 视频地址
     * */
    private @Nullable
    String url;

    private @Nullable
    String videoName;

    /**
     * Plain int type code, 0 until set; nothing here limits which values it may hold.
     */
    private int type;

    public final long getPlayTime() {
        return playTime;
    }

    public final long getSize() {
        return size;
    }

    public final int getType() {
        return type;
    }

    public final @Nullable String getUrl() {
        return url;
    }

    public final @Nullable String getVideoName() {
        return videoName;
    }

    public final long get_id() {
        return _id;
    }

    public final void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setUrl(@Nullable String url) {
        this.url = url;
    }

    public final void setVideoName(@Nullable String videoName) {
        this.videoName = videoName;
    }

    public final void set_id(long _id) {
        this._id = _id;
    }
}
