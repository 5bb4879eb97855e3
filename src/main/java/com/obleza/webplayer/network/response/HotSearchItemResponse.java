/*
 * Plain holder for one hot-search entry: id, name, mark and subtitle.
 */
package com.obleza.webplayer.network.response;

public class HotSearchItemResponse {
    public int id;
    public String name;
    public String mark;
    public String subtitle;
}
