/*
 * Paged search result: a total count, next and previous strings, the current page's videos and a
 * verify-app flag, on top of BaseResponse.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

import com.obleza.webplayer.db.entity.CommonVideoEntity;
import com.obleza.webplayer.network.base.BaseResponse;

import java.util.List;

public final class SearchResultResponse extends BaseResponse {

    /**
     * Set separately from results, so it can differ from results.size(), for example a total of 40
     * with 20 in this list.
     */
    private int count;
    private @Nullable String next;
    private @Nullable String previous;
    /**
     * Nullable list; treat null the same as no results.
     */
    private @Nullable List<CommonVideoEntity> results;

    private boolean isVerifyApp;
    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final @Nullable String getNext() {
        return next;
    }

    public final void setNext(@Nullable String next) {
        this.next = next;
    }

    public final @Nullable String getPrevious() {
        return previous;
    }

    public final void setPrevious(@Nullable String previous) {
        this.previous = previous;
    }

    public final @Nullable List<CommonVideoEntity> getResults() {
        return results;
    }

    public final void setResults(@Nullable List<CommonVideoEntity> results) {
        this.results = results;
    }

    public final boolean isVerifyApp() {
        return isVerifyApp;
    }

    /**
     * The parameter drops the is prefix while the field keeps it, giving the getter isVerifyApp
     * and the setter setVerifyApp.
     */
    public final void setVerifyApp(boolean verifyApp) {
        isVerifyApp = verifyApp;
    }
}
