/*
 * Ad configuration response: top-level timing values plus a list of ad groups, each with an
 * interval, a template, an id and its own list of ad entries with timeout, close and cache
 * settings.
 */
package com.obleza.webplayer.network.response;

import com.obleza.webplayer.network.base.BaseResponse;

import java.util.ArrayList;

public class AdResponse extends BaseResponse {
    public int countDown;
    public int adInterval;
    /**
     * Starts at 5, unlike the other ints, which start at 0.
     */
    public int interval = 5;
    public ArrayList<AdvertisingResponse> advertising;

    public static class AdvertisingResponse {
        public int interval;
        public int template;
        public long ad_id;
        public ArrayList<AdvertisesResponse> advertises;

        public static class AdvertisesResponse {
            public String advertising_id;
            public int advertisers;
            public int req_timeout;
            public int auto_close;
            public int manual_close;
            public boolean cache_next;
        }
    }
}
