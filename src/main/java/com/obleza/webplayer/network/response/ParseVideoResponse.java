package com.obleza.webplayer.network.response;

import Jf.m_2;

public final class ParseVideoResponse {

    private @m_2 String url;
    /**
     * Boxed Integer, so it can be null. Unboxing null throws NullPointerException.
     */
    private @m_2 Integer code;

    public final @m_2 String getUrl() {
        return url;
    }

    public final void setUrl(@m_2 String url) {
        this.url = url;
    }

    public final @m_2 Integer getCode() {
        return code;
    }

    public final void setCode(@m_2 Integer code) {
        this.code = code;
    }

}
