package com.obleza.webplayer.network.response;

import Jf.m_2;

import com.obleza.download.db.DownloadEntity;

import java.util.ArrayList;

/**
 * albumCount and albumTotalLength are stored on their own and are not computed from albums.
 * Whoever changes albums must update them too.
 */
public final class AlbumListItemResponse {

    /**
     * This is a long, so totals past 2147483647 do not overflow.
     */
    private long albumTotalLength;
    private @m_2 String name;
    private @m_2 String picPath;
    private int albumCount;
    /**
     * Local selection flag. It starts false and is read through isSelected and set through
     * setSelected.
     */
    private boolean isSelected;
    private @m_2 String picUrl;
    private @m_2 ArrayList<DownloadEntity> albums;

    /**
     * Boxed Long, unlike the other numbers, so it can be null. Check it before unboxing, or
     * unboxing throws NullPointerException.
     */
    @m_2
    private Long    videoId;


    public final long getAlbumTotalLength() {
        return albumTotalLength;
    }

    public final void setAlbumTotalLength(long albumTotalLength) {
        this.albumTotalLength = albumTotalLength;
    }

    public final @m_2 String getName() {
        return name;
    }

    public final void setName(@m_2 String name) {
        this.name = name;
    }

    public final @m_2 String getPicPath() {
        return picPath;
    }

    public final void setPicPath(@m_2 String picPath) {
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

    public final @m_2 String getPicUrl() {
        return picUrl;
    }

    public final void setPicUrl(@m_2 String picUrl) {
        this.picUrl = picUrl;
    }

    public final @m_2 ArrayList<DownloadEntity> getAlbums() {
        return albums;
    }

    public final void setAlbums(@m_2 ArrayList<DownloadEntity> albums) {
        this.albums = albums;
    }

    public final @m_2 Long getVideoId() {
        return videoId;
    }

    public final void setVideoId(@m_2 Long videoId) {
        this.videoId = videoId;
    }
}
