/*
 * Video detail response adding an error code, a vod version, a video id and the CommonVideoEntity
 * itself to BaseResponse's fields.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

import com.obleza.webplayer.db.entity.CommonVideoEntity;
import com.obleza.webplayer.network.base.BaseResponse;

final public class PartVideoDetailResponse extends BaseResponse {
    /**
     * Separate from BaseResponse's code and status; both sets exist side by side, and nothing here
     * links them.
     */
    private int errCode;
    private int vodVersion;
    private long videoId;


    /**
     * Null when no detail was set, so check it before reading the video.
     */
    private @Nullable CommonVideoEntity data;

    public final @Nullable CommonVideoEntity getData() {
        return data;
    }

    public final int getErrCode() {
        return errCode;
    }

    public final long getVideoId() {
        return videoId;
    }

    public final int getVodVersion() {
        return vodVersion;
    }

    public final void setData(@Nullable CommonVideoEntity data) {
        this.data = data;
    }

    public final void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public final void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public final void setVodVersion(int vodVersion) {
        this.vodVersion = vodVersion;
    }

}
