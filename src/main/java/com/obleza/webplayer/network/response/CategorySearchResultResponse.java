/*
 * Paged category result: the album object holds a total count, next and previous strings and the
 * current page's videos.
 */
package com.obleza.webplayer.network.response;

import com.obleza.webplayer.db.entity.CommonVideoEntity;
import com.obleza.webplayer.network.base.BaseResponse;

import java.util.List;

public class CategorySearchResultResponse extends BaseResponse {
    public AlbumResponse album;

    public static class AlbumResponse {
        public int count;
        public String next;
        public String previous;
        public List<CommonVideoEntity> results;
    }
}
