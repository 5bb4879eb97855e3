/*
 * Login result on top of BaseResponse: a data string, a uid, a duration, two boolean flags ap and
 * eo, and a tf string whose property carries a deprecation marker.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

import com.obleza.webplayer.network.base.BaseResponse;

import kotlin.Deprecated;

public final class LoginResponse extends BaseResponse {

    private boolean ap;
    private @Nullable String data;

    /**
     * Starts at 86400 rather than 0, so an object whose duration is never set still reports that
     * value.
     */
    private int duration = 86400;
    private boolean eo;
    /**
     * Still read and written through its plain getter and setter; the deprecation sits only on the
     * separate marker method below.
     */
    private @Nullable String tf;
    private @Nullable String      uid;

    public final boolean getAp() {
        return ap;
    }

    public final void setAp(boolean ap) {
        this.ap = ap;
    }

    public final @Nullable String getData() {
        return data;
    }

    public final void setData(@Nullable String data) {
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

    public final @Nullable String getTf() {
        return tf;
    }

    public final void setTf(@Nullable String tf) {
        this.tf = tf;
    }

    public final @Nullable String getUid() {
        return uid;
    }

    public final void setUid(@Nullable String uid) {
        this.uid = uid;
    }

    // Carries the deprecation marker of the tf property
    @Deprecated(message = "\u8f6c\u6362\u5bc6\u7801\uff08\u5df2\u5e9f\u5f03\uff09")
    public static void getTf$annotations() {
    }
}
