package com.obleza.webplayer.network.response;

import com.obleza.webplayer.network.base.BaseResponse;

import java.util.ArrayList;

/**
 * A page of a genre's recommendations: the carousel, the groups and the version of the next page
 * (-1 when this is the last one).
 */
public class HomeRecommendResponse extends BaseResponse {
    public ArrayList<CarouselResponse> carousel;
    public ArrayList<HomeListResponse> data;
    public long version;
}
