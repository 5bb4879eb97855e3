/*
 * Describes one video file: its path, title, display name, album, artist, MIME type, resolution,
 * size, duration and id. It is a plain holder of private fields with matching getters and setters;
 * nothing is computed or checked.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

public final class LocalVideoResponse {

    private @Nullable String  album;
    private @Nullable String  artist;
    private @Nullable String  displayName;
    /**
     * Duration is an int while size is a long, so a size past the int range still fits, but a
     * duration past it does not.
     */
    private int     duration;
    /**
     * An int id, 0 until set, so entries that were never given one all share that value.
     */
    private int     id;
    private @Nullable String  mimeType;
    /**
     * May be null, so check it before using it to reach the file.
     */
    private @Nullable String  path;
    /**
     * Resolution is kept as one string rather than separate width and height numbers, so any use
     * of its parts needs parsing.
     */
    private @Nullable String  resolution;
    private long    size;
    private @Nullable String  title;


    public final @Nullable String getAlbum() {
        return album;
    }

    public final void setAlbum(@Nullable String album) {
        this.album = album;
    }

    public final @Nullable String getArtist() {
        return artist;
    }

    public final void setArtist(@Nullable String artist) {
        this.artist = artist;
    }

    public final @Nullable String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(@Nullable String displayName) {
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

    public final @Nullable String getMimeType() {
        return mimeType;
    }

    public final void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
    }

    public final @Nullable String getPath() {
        return path;
    }

    public final void setPath(@Nullable String path) {
        this.path = path;
    }

    public final @Nullable String getResolution() {
        return resolution;
    }

    public final void setResolution(@Nullable String resolution) {
        this.resolution = resolution;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final @Nullable String getTitle() {
        return title;
    }

    public final void setTitle(@Nullable String title) {
        this.title = title;
    }
}
