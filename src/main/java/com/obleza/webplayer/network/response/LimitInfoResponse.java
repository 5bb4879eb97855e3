package com.obleza.webplayer.network.response;

/**
 * One limit rule entry: the app build it applies to. An empty channel matches every channel,
 * a versionCode of 0 every version.
 */
public class LimitInfoResponse {
    public String channel;
    public int versionCode;
}
