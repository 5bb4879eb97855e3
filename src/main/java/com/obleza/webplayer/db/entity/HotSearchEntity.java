/*
 * Room row that extends BaseResponse and stores a hot-search list in hotSearchTable. The list goes
 * through HotSearchItemConverter into one column.
 */
package com.obleza.webplayer.db.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.obleza.webplayer.network.base.BaseResponse;
import com.obleza.webplayer.network.response.HotSearchItemResponse;

import app.converter.HotSearchItemConverter;

import java.util.ArrayList;

@TypeConverters(HotSearchItemConverter.class)
@Entity(tableName = "hotSearchTable")
public class HotSearchEntity extends BaseResponse {

    /**
     * With autoGenerate, an id of 0 at insert lets SQLite assign the next row id.
     */
    @PrimaryKey(autoGenerate = true)
    public long _id = 0;

    public ArrayList<HotSearchItemResponse> data;
}
