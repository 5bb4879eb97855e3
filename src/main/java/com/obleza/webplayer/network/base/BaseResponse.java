/*
 * Common base for server responses, carrying code, msg, status and success through getters and
 * setters that subclasses inherit.
 */
package com.obleza.webplayer.network.base;

import org.jetbrains.annotations.Nullable;

import androidx.room.Ignore;

public class BaseResponse {
    @Ignore
    private int code;
    @Nullable
    @Ignore
    private String msg;

    @Ignore
    private int status;
    /**
     * Success is held as a nullable String, not a boolean, so reading it means checking its text.
     */
    @Nullable
    @Ignore
    private String success;

    public final int getCode() {
        return code;
    }

    public final @Nullable String getMsg() {
        return msg;
    }

    public final int getStatus() {
        return status;
    }

    public final @Nullable String getSuccess() {
        return success;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setMsg(@Nullable String msg) {
        this.msg = msg;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setSuccess(@Nullable String success) {
        this.success = success;
    }

}
