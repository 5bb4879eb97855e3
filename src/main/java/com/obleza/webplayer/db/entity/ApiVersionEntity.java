/*
 * Room table holding one version number per type, with type as the key and 0 as the default
 * version.
 */
package com.obleza.webplayer.db.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "ApiVersionTable")
public class ApiVersionEntity {

    @PrimaryKey
    public int type;

    public long version = 0;
}
