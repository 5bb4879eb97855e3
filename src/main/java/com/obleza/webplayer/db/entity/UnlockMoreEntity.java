/*
 * Room row in unlockMore that extends BaseResponse and stores its list through
 * DebLockingMoreConverter.
 */
package com.obleza.webplayer.db.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.obleza.webplayer.network.base.BaseResponse;
import com.obleza.webplayer.network.response.DebLockingMoreResponse;

import app.converter.DebLockingMoreConverter;

import java.util.List;

@TypeConverters(DebLockingMoreConverter.class)
@Entity(tableName = "unlockMore")
public class UnlockMoreEntity extends BaseResponse {

    /**
     * Not generated and defaulting to 0, so every row saved without setting _id uses key 0 and
     * replaces or conflicts with the one before it.
     */
    @PrimaryKey
    public long _id = 0;

    public List<DebLockingMoreResponse> data;

}
