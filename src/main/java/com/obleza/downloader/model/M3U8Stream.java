package com.obleza.downloader.model;

import java.io.Serializable;

/**
 * One variant of a master playlist (#EXT-X-STREAM-INF). Sorting orders by bandwidth, lowest
 * first, so the last stream is the best one.
 */
public class M3U8Stream implements Serializable, Comparable<M3U8Stream> {
    public String url;
    public int width;
    public int height;
    public float frameRate;
    public int averageBitrate;
    public int peakBitrate;
    public String codecs;
    public String audioGroupId;
    public String videoGroupId;

    @Override
    public int compareTo(M3U8Stream other) {
        return Integer.compare(peakBitrate, other.peakBitrate);
    }
}
