/*
 * This is the Room entity for the homeGenre table. Each row is one cached page of a genre tab,
 * with the version of that page and the version to ask for next. Room can't store an ArrayList
 * column by itself, so the video list datas goes through CommonVideoEntityConverter.
 */
package com.obleza.webplayer.network.response;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import app.converter.CommonVideoEntityConverter;

import com.obleza.webplayer.db.entity.CommonVideoEntity;

import java.util.ArrayList;

/**
 * One page of a home genre tab (carousel, headers and videos as rows), cached in homeGenre under
 * adapterKey = genreId followed by page.
 */
@Entity(tableName = "homeGenre")
@TypeConverters(CommonVideoEntityConverter.class)
public class HomeTabAdapterResponse {
    /**
     * Room requires a non-null primary key. The default is an empty string, so each row needs its
     * own key set before it is stored, or rows collide on that same key.
     */
    @PrimaryKey
    @NonNull
    public String adapterKey = "";
    private long genreId;
    private int page;
    private long version;
    private long nextVersion;
    private ArrayList<CommonVideoEntity> datas;

    public long getGenreId() {
        return genreId;
    }

    public void setGenreId(long genreId) {
        this.genreId = genreId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getNextVersion() {
        return nextVersion;
    }

    public void setNextVersion(long nextVersion) {
        this.nextVersion = nextVersion;
    }

    public ArrayList<CommonVideoEntity> getDatas() {
        return datas;
    }

    public void setDatas(ArrayList<CommonVideoEntity> datas) {
        this.datas = datas;
    }
}
