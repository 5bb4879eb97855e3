/*
 * Room row for a favorited video, keyed by videoId. The key is not generated, so the caller must
 * set videoId before insert, and a second row with the same id hits the key conflict. isSelected
 * is left out of the table and lives only in memory. isSkitsVideo is derived from skitsStatus and
 * is not stored.
 */
package com.obleza.webplayer.db.entity;

import org.jetbrains.annotations.Nullable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "FavoriteTable")
public final class FavoriteEntity {
    /**
     * With autoGenerate off, the id set by the caller is the key; a row left at the default goes
     * in with key 0.
     */
    @PrimaryKey(autoGenerate = false)
    private long videoId;
    @Nullable
    private String pic;
    @Nullable
    private String name;
    @Nullable
    private String description;
    private long updateTime;

    @Ignore
    private boolean isSelected;

    /**
     * Stored as an int; any value other than 0 makes isSkitsVideo return true.
     */
    private int skitsStatus;


    @Nullable public final String getDescription() {
        return this.description;
    }

    @Nullable public final String getName() {
        return this.name;
    }

    @Nullable public final String getPic() {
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

    public final boolean isSelected() {
        return this.isSelected;
    }

    /**
     * For example, skitsStatus 2 or -1 gives true; only 0 gives false.
     */
    public final boolean isSkitsVideo() {
        return this.skitsStatus != 0;
    }

    public final void setDescription(@Nullable String description) {
        this.description = description;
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
}
