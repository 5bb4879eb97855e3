package com.obleza.webplayer.network.response;

import Jf.m_2;

import com.obleza.webplayer.network.base.BaseResponse;

import sb.k_2;

/**
 * The booleans are read through getAp and getEo, not through is-style names.
 */
public final class LoginResponse extends BaseResponse {

    private boolean ap;
    private @m_2 String data;

    /**
     * Starts at 86400 and keeps that value unless overwritten.
     */
    private int duration = 86400;
    private boolean eo;
    /**
     * May be null. Its annotation lives on getTf$annotations below.
     */
    private @m_2 String tf;
    private @m_2 String      uid;

    public final boolean getAp() {
        return ap;
    }

    public final void setAp(boolean ap) {
        this.ap = ap;
    }

    public final @m_2 String getData() {
        return data;
    }

    public final void setData(@m_2 String data) {
        this.data = data;
    }

    public final int getDuration() {
        return duration;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public final boolean getEo() {
        return eo;
    }

    public final void setEo(boolean eo) {
        this.eo = eo;
    }

    public final @m_2 String getTf() {
        return tf;
    }

    public final void setTf(@m_2 String tf) {
        this.tf = tf;
    }

    public final @m_2 String getUid() {
        return uid;
    }

    public final void setUid(@m_2 String uid) {
        this.uid = uid;
    }

    // Carries the deprecation marker of the tf property
    @k_2(message = "\u8f6c\u6362\u5bc6\u7801\uff08\u5df2\u5e9f\u5f03\uff09")
    public static void getTf$annotations() {
    }
}
