package com.obleza.webplayer.network.response;

import Jf.m_2;

/**
 * retry is a plain int, 0 when never set. The strings may be null.
 */
public final class SourceItemResponse {

    private int id;
    private @m_2 String sourceName;
    private int retry;
    private @m_2 String url;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final @m_2 String getSourceName() {
        return sourceName;
    }

    public final void setSourceName(@m_2 String sourceName) {
        this.sourceName = sourceName;
    }

    public final int getRetry() {
        return retry;
    }

    public final void setRetry(int retry) {
        this.retry = retry;
    }

    public final @m_2 String getUrl() {
        return url;
    }

    public final void setUrl(@m_2 String url) {
        this.url = url;
    }

}
