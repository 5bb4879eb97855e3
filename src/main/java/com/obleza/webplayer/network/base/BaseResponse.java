package com.obleza.webplayer.network.base;

import Jf.m_2;

import androidx.room.H_2;

/**
 * Fields shared by every response that extends this class. The accessors are final, so subclasses
 * read and write these fields only through them.
 */
public class BaseResponse {
    /**
     * Primitive fields read 0 until set. The string fields stay null.
     */
    @H_2
    private int code;
    @m_2
    @H_2
    private String msg;

    @H_2
    private int status;
    @m_2
    @H_2
    private String success;

    public final int getCode() {
        return code;
    }

    public final @m_2 String getMsg() {
        return msg;
    }

    public final int getStatus() {
        return status;
    }

    public final @m_2 String getSuccess() {
        return success;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setMsg(@m_2 String msg) {
        this.msg = msg;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setSuccess(@m_2 String success) {
        this.success = success;
    }

}
