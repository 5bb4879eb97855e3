package com.obleza.downloader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The old downloader's parse result for one task: a media playlist (tsList), a master playlist
 * (streams), or a plain file split into byte ranges (isM3U8 false). Stored as JSON with its task.
 */
public class M3U8 implements Serializable {
    public String url;
    public String finalUrl;
    public String videoName;
    public boolean isM3U8;
    public int version;
    public int sequence;
    public float targetDuration;
    public ArrayList<M3U8Stream> streams;
    public ArrayList<M3U8Seg> tsList = new ArrayList<>();
    public boolean success;
    public int errorCode;
    public String errorMsg;

    public M3U8() {
    }

    public M3U8(String url) {
        this.url = url;
    }

    public void addTs(M3U8Seg ts) {
        if (tsList == null) {
            tsList = new ArrayList<>();
        }
        tsList.add(ts);
    }

    public void setErrorMessage(String errorMsg) {
        this.success = false;
        this.errorMsg = errorMsg;
    }
}
