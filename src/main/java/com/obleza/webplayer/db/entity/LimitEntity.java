/*
 * Room row in limitTable that extends BaseResponse. Two converters are registered, one for the
 * limit object and one for the av list.
 */
package com.obleza.webplayer.db.entity;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.obleza.webplayer.network.base.BaseResponse;
import com.obleza.webplayer.network.response.ApiInfoResponse;
import com.obleza.webplayer.network.response.LimitContentResponse;

import app.converter.ApiInfoConverter;
import app.converter.LimitConverter;

import java.util.ArrayList;

@TypeConverters({ApiInfoConverter.class, LimitConverter.class})
@Entity(tableName = "limitTable")
public class LimitEntity extends BaseResponse {
    @PrimaryKey(autoGenerate = true)
    public long _id;

    public LimitContentResponse limit;

    // @Ignore keeps cc out of the table, so a loaded row has 0.
    @Ignore
    public int cc;

    public boolean ip;

    public ArrayList<ApiInfoResponse> av;

    // Defaults to -1 until set.
    public int news = -1;

    public int mv;

    public int abc;
}
