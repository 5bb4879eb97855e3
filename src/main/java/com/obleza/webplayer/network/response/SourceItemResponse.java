/*
 * One playback source: an id, a name, a URL and a retry count.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

public final class SourceItemResponse {

    private int id;
    private @Nullable String sourceName;
    /**
     * A plain int, 0 until set; nothing here counts or limits attempts, so any retry loop must
     * read it and enforce it itself.
     */
    private int retry;
    private @Nullable String url;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final @Nullable String getSourceName() {
        return sourceName;
    }

    public final void setSourceName(@Nullable String sourceName) {
        this.sourceName = sourceName;
    }

    public final int getRetry() {
        return retry;
    }

    public final void setRetry(int retry) {
        this.retry = retry;
    }

    public final @Nullable String getUrl() {
        return url;
    }

    public final void setUrl(@Nullable String url) {
        this.url = url;
    }

}
