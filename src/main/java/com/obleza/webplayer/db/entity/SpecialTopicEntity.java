/*
 * Room row in SpecialTopic that extends BaseResponse. _id is the generated key, and id and version
 * are ordinary columns. The video list is stored through CommonVideoEntityConverter.
 */
package com.obleza.webplayer.db.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.obleza.webplayer.network.base.BaseResponse;

import app.converter.CommonVideoEntityConverter;

import java.util.ArrayList;

@TypeConverters(CommonVideoEntityConverter.class)
@Entity(tableName = "SpecialTopic")
public class SpecialTopicEntity extends BaseResponse {

    /**
     * Separate from id; several rows can share the same id.
     */
    @PrimaryKey(autoGenerate = true)
    public long _id;

    public long id;

    public int version;

    public ArrayList<CommonVideoEntity> data;
}
