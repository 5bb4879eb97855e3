package com.obleza.webplayer.network.response;

/**
 * A carousel entry: a video by id, or a page to open when url is set.
 */
public class CarouselResponse {
    public long id;
    public String name;
    public String pic;
    public String url;
}
