package com.obleza.webplayer.network.response;

import Jf.m_2;

/**
 * Only size is a long. Values past 2147483647 fit there but would overflow the int fields duration
 * and id. Every string may be null.
 */
public final class LocalVideoResponse {

    private @m_2 String  album;
    private @m_2 String  artist;
    private @m_2 String  displayName;
    /**
     * Plain int, 0 until set.
     */
    private int     duration;
    private int     id;
    private @m_2 String  mimeType;
    private @m_2 String  path;
    private @m_2 String  resolution;
    /**
     * A long, unlike duration and id.
     */
    private long    size;
    private @m_2 String  title;


    public final @m_2 String getAlbum() {
        return album;
    }

    public final void setAlbum(@m_2 String album) {
        this.album = album;
    }

    public final @m_2 String getArtist() {
        return artist;
    }

    public final void setArtist(@m_2 String artist) {
        this.artist = artist;
    }

    public final @m_2 String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(@m_2 String displayName) {
        this.displayName = displayName;
    }

    public final int getDuration() {
        return duration;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final @m_2 String getMimeType() {
        return mimeType;
    }

    public final void setMimeType(@m_2 String mimeType) {
        this.mimeType = mimeType;
    }

    public final @m_2 String getPath() {
        return path;
    }

    public final void setPath(@m_2 String path) {
        this.path = path;
    }

    public final @m_2 String getResolution() {
        return resolution;
    }

    public final void setResolution(@m_2 String resolution) {
        this.resolution = resolution;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final @m_2 String getTitle() {
        return title;
    }

    public final void setTitle(@m_2 String title) {
        this.title = title;
    }
}
