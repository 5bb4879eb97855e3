package com.obleza.webplayer.db.entity;

import org.jetbrains.annotations.Nullable;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "SearchKey")
public final class SearchKeyEntity {
    /**
     * For example, two inserts with timestamp 0 get keys 1 and 2.
     */
    @PrimaryKey(autoGenerate = true)
    private long timestamp;
    @Nullable
    private String keywords;

    @Nullable
    public final String getKeywords() {
        return this.keywords;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setKeywords(@Nullable String keywords) {
        this.keywords = keywords;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
