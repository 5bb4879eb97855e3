/*
 * Groups downloaded items into one album entry: a name, a cover path or URL, an item count, a
 * total length, a selection flag, the DownloadEntity list and an optional video id. All state is
 * private and reached only through getters and setters. Nothing keeps albumCount or
 * albumTotalLength in step with albums, so whoever fills the entry must set all three together.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

import com.obleza.download.db.DownloadEntity;

import java.util.ArrayList;

public final class AlbumListItemResponse {

    private long albumTotalLength;
    private @Nullable String name;
    private @Nullable String picPath;
    private int albumCount;
    /**
     * False until setSelected is called; nothing in this class reads or changes it.
     */
    private boolean isSelected;
    private @Nullable String picUrl;
    /**
     * May be null as well as empty, so check both before iterating.
     */
    private @Nullable ArrayList<DownloadEntity> albums;

    /**
     * Boxed Long, so an entry with no video can hold null, which a primitive 0 could not tell
     * apart from a real id.
     */
    @Nullable
    private Long    videoId;


    public final long getAlbumTotalLength() {
        return albumTotalLength;
    }

    public final void setAlbumTotalLength(long albumTotalLength) {
        this.albumTotalLength = albumTotalLength;
    }

    public final @Nullable String getName() {
        return name;
    }

    public final void setName(@Nullable String name) {
        this.name = name;
    }

    public final @Nullable String getPicPath() {
        return picPath;
    }

    public final void setPicPath(@Nullable String picPath) {
        this.picPath = picPath;
    }

    public final int getAlbumCount() {
        return albumCount;
    }

    public final void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public final boolean isSelected() {
        return isSelected;
    }

    public final void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public final @Nullable String getPicUrl() {
        return picUrl;
    }

    public final void setPicUrl(@Nullable String picUrl) {
        this.picUrl = picUrl;
    }

    public final @Nullable ArrayList<DownloadEntity> getAlbums() {
        return albums;
    }

    public final void setAlbums(@Nullable ArrayList<DownloadEntity> albums) {
        this.albums = albums;
    }

    public final @Nullable Long getVideoId() {
        return videoId;
    }

    public final void setVideoId(@Nullable Long videoId) {
        this.videoId = videoId;
    }
}
