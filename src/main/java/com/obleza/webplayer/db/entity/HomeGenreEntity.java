/*
 * Plain holder, with no Room annotation, for one genre: its id, a version number and a list of tab
 * responses. data stays null until setData is called, so readers must handle null.
 */
package com.obleza.webplayer.db.entity;

import org.jetbrains.annotations.Nullable;

import com.obleza.webplayer.network.response.HomeTabAdapterResponse;

import java.util.ArrayList;

public final class HomeGenreEntity {
    private long genreId;
    private long version;
    @Nullable
    private ArrayList<HomeTabAdapterResponse> data;


    @Nullable
    public final ArrayList<HomeTabAdapterResponse> getData() {
        return this.data;
    }

    public final long getGenreId() {
        return this.genreId;
    }

    public final long getVersion() {
        return this.version;
    }

    public final void setData(@Nullable ArrayList<HomeTabAdapterResponse> data) {
        this.data = data;
    }

    public final void setGenreId(long genreId) {
        this.genreId = genreId;
    }

    public final void setVersion(long version) {
        this.version = version;
    }
}
