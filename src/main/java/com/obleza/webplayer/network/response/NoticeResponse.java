package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

import com.obleza.webplayer.db.entity.NoticeDetailEntity;
import com.obleza.webplayer.network.base.BaseResponse;

/**
 * Notice response holding an optional notice detail, an on/off switch and a version number.
 */
public final class NoticeResponse extends BaseResponse {

    /**
     * Null when no detail was supplied; getNotice returns it as is.
     */
    private @Nullable NoticeDetailEntity notice;
    private boolean noticeSwitch;
    /**
     * Starts at 1, not 0, so a response whose version is never set still reads as 1.
     */
    private long version = 1;

    public final @Nullable NoticeDetailEntity getNotice() {
        return notice;
    }

    public final void setNotice(@Nullable NoticeDetailEntity notice) {
        this.notice = notice;
    }

    public final boolean getNoticeSwitch() {
        return noticeSwitch;
    }

    public final void setNoticeSwitch(boolean noticeSwitch) {
        this.noticeSwitch = noticeSwitch;
    }

    public final long getVersion() {
        return version;
    }

    public final void setVersion(long version) {
        this.version = version;
    }

}
