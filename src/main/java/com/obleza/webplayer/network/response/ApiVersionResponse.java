package com.obleza.webplayer.network.response;

import com.obleza.webplayer.network.base.BaseResponse;

/**
 * Answer of getApiVersion: the server's version of one cached data type, and whether the local
 * copy must be fetched again.
 */
public class ApiVersionResponse extends BaseResponse {
    public long apiVersion;
    public boolean upgrade;

    public ApiVersionResponse() {
    }

    public ApiVersionResponse(long apiVersion, boolean upgrade) {
        this.apiVersion = apiVersion;
        this.upgrade = upgrade;
    }

    public final boolean isUpgrade() {
        return upgrade;
    }
}
