package com.obleza.webplayer.network.response;

import Jf.m_2;

import com.obleza.webplayer.db.entity.CommonVideoEntity;
import com.obleza.webplayer.network.base.BaseResponse;

import java.util.List;

/**
 * count, next and previous sit beside results. Strings and list may be null.
 */
public final class SearchResultResponse extends BaseResponse {

    private int count;
    private @m_2 String next;
    private @m_2 String previous;
    private @m_2 List<CommonVideoEntity> results;

    /**
     * The getter is isVerifyApp and the setter is setVerifyApp. Both work on the boolean field,
     * which defaults to false.
     */
    private boolean isVerifyApp;
    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final @m_2 String getNext() {
        return next;
    }

    public final void setNext(@m_2 String next) {
        this.next = next;
    }

    public final @m_2 String getPrevious() {
        return previous;
    }

    public final void setPrevious(@m_2 String previous) {
        this.previous = previous;
    }

    public final @m_2 List<CommonVideoEntity> getResults() {
        return results;
    }

    public final void setResults(@m_2 List<CommonVideoEntity> results) {
        this.results = results;
    }

    public final boolean isVerifyApp() {
        return isVerifyApp;
    }

    public final void setVerifyApp(boolean verifyApp) {
        isVerifyApp = verifyApp;
    }
}
