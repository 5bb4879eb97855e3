/*
 * Room table of recommendation lists, each row holding a genre id and a list of videos stored
 * through the declared converter.
 */
package com.obleza.webplayer.db.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.obleza.webplayer.network.base.BaseResponse;

import app.converter.CommonVideoEntityConverter;

import java.util.ArrayList;

@Entity(tableName = "videoRecommend")
@TypeConverters(CommonVideoEntityConverter.class)
public class VideoRecommendEntity extends BaseResponse {
    @PrimaryKey(autoGenerate = true)
    public long _id;
    public int genreId=0;
    public ArrayList<CommonVideoEntity> data;
}
