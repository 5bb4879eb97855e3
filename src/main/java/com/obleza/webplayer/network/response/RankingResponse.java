/*
 * Ranking response whose data holds navigation tabs, each an id and a name, and a list of videos.
 */
package com.obleza.webplayer.network.response;

import com.obleza.webplayer.db.entity.CommonVideoEntity;
import com.obleza.webplayer.network.base.BaseResponse;

import java.util.ArrayList;

public class RankingResponse extends BaseResponse {

    public RankTabModel data;

    /**
     * Extends BaseResponse as well, so the inner data object carries its own code, msg, status and
     * success.
     */
    public static class RankTabModel extends BaseResponse {
        public ArrayList<RankNavModel> navs;
        public ArrayList<CommonVideoEntity> videos;

    }

    public static class RankNavModel {
        public int id;
        public String name;
    }
}
