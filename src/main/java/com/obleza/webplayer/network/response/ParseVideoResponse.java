/*
 * Holds one parse result: a URL string and an optional numeric code.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

public final class ParseVideoResponse {

    private @Nullable String url;
    /**
     * Boxed Integer, so a missing code stays null instead of reading as 0; unboxing it without a
     * check throws NullPointerException.
     */
    private @Nullable Integer code;

    public final @Nullable String getUrl() {
        return url;
    }

    public final void setUrl(@Nullable String url) {
        this.url = url;
    }

    public final @Nullable Integer getCode() {
        return code;
    }

    public final void setCode(@Nullable Integer code) {
        this.code = code;
    }

}
