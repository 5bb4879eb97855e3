package com.obleza.webplayer.network.response;

import com.obleza.webplayer.db.entity.CommonVideoEntity;

import java.util.ArrayList;

/**
 * One recommend group: its header (name, sub_name) and its videos.
 */
public class HomeListResponse {
    public long id;
    public String name;
    public String sub_name;
    public int version;
    public ArrayList<CommonVideoEntity> data;
}
