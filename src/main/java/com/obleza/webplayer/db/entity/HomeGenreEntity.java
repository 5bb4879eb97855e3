package com.obleza.webplayer.db.entity;

import Jf.m_2;

import com.obleza.webplayer.network.response.HomeTabAdapterResponse;

import java.util.ArrayList;

public final class HomeGenreEntity {
    private long genreId;
    private long version;
    @m_2
    private ArrayList<HomeTabAdapterResponse> data;


    @m_2
    public final ArrayList<HomeTabAdapterResponse> getData() {
        return this.data;
    }

    public final long getGenreId() {
        return this.genreId;
    }

    public final long getVersion() {
        return this.version;
    }

    public final void setData(@m_2 ArrayList<HomeTabAdapterResponse> data) {
        this.data = data;
    }

    public final void setGenreId(long genreId) {
        this.genreId = genreId;
    }

    public final void setVersion(long version) {
        this.version = version;
    }
}
