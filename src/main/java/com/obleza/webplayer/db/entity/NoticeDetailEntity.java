package com.obleza.webplayer.db.entity;

import Jf.m_2;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import sb.k_2;

/**
 * Keyed by version, set by the caller, so storing a notice with the same version targets the same
 * row.
 */
@Entity(tableName = "notice")
public final class NoticeDetailEntity {
    @PrimaryKey(autoGenerate = false)
    private long version;
    /**
     * title, txt, btnTitle and url may all be null.
     */
    @m_2
    private String title;
    @m_2
    private String txt;
    @m_2
    private String btnTitle;
    private int waitingTime;

    private int mode;
    private int downloadApk;
    @m_2
    private String url;
    private int neverNotify;

    @m_2
    public final String getBtnTitle() {
        return this.btnTitle;
    }

    public final int getDownloadApk() {
        return this.downloadApk;
    }

    /**
     * Its message says the field is no longer used and that notification is the default. Room
     * still stores the value and reads it back.
     */
    @k_2(message = "无效字段，不再使用，默认就是通知")
    public final int getMode() {
        return this.mode;
    }

    public final int getNeverNotify() {
        return this.neverNotify;
    }

    @m_2
    public final String getTitle() {
        return this.title;
    }

    @m_2
    public final String getTxt() {
        return this.txt;
    }

    @m_2
    public final String getUrl() {
        return this.url;
    }

    public final long getVersion() {
        return this.version;
    }

    public final int getWaitingTime() {
        return this.waitingTime;
    }

    public final void setBtnTitle(@m_2 String btnTitle) {
        this.btnTitle = btnTitle;
    }

    public final void setDownloadApk(int downloadApk) {
        this.downloadApk = downloadApk;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setNeverNotify(int neverNotify) {
        this.neverNotify = neverNotify;
    }

    public final void setTitle(@m_2 String title) {
        this.title = title;
    }

    public final void setTxt(@m_2 String txt) {
        this.txt = txt;
    }

    public final void setUrl(@m_2 String url) {
        this.url = url;
    }

    public final void setVersion(long version) {
        this.version = version;
    }

    public final void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }
}
