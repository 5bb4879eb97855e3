/*
 * Room row for one notice, keyed by version, which the caller sets rather than Room. The strings
 * title, txt, btnTitle and url are nullable, and the other settings are stored as plain ints. A
 * second notice with the same version hits the key conflict for that version.
 */
package com.obleza.webplayer.db.entity;

import org.jetbrains.annotations.Nullable;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import kotlin.Deprecated;

@Entity(tableName = "notice")
public final class NoticeDetailEntity {
    /**
     * The key is the version number, so each version holds at most one stored notice.
     */
    @PrimaryKey(autoGenerate = false)
    private long version;
    @Nullable
    private String title;
    @Nullable
    private String txt;
    @Nullable
    private String btnTitle;
    /**
     * Stored as an int with no unit given here; callers must agree on one.
     */
    private int waitingTime;

    private int mode;
    private int downloadApk;
    @Nullable
    private String url;
    /**
     * Stored as an int; this class gives no meaning to particular values.
     */
    private int neverNotify;

    @Nullable
    public final String getBtnTitle() {
        return this.btnTitle;
    }

    public final int getDownloadApk() {
        return this.downloadApk;
    }

    /**
     * Only the getter carries the Kotlin deprecation; setMode and the stored column are still in
     * use by Room.
     */
    @Deprecated(message = "无效字段，不再使用，默认就是通知")
    public final int getMode() {
        return this.mode;
    }

    public final int getNeverNotify() {
        return this.neverNotify;
    }

    @Nullable
    public final String getTitle() {
        return this.title;
    }

    @Nullable
    public final String getTxt() {
        return this.txt;
    }

    @Nullable
    public final String getUrl() {
        return this.url;
    }

    public final long getVersion() {
        return this.version;
    }

    public final int getWaitingTime() {
        return this.waitingTime;
    }

    public final void setBtnTitle(@Nullable String btnTitle) {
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

    public final void setTitle(@Nullable String title) {
        this.title = title;
    }

    public final void setTxt(@Nullable String txt) {
        this.txt = txt;
    }

    public final void setUrl(@Nullable String url) {
        this.url = url;
    }

    public final void setVersion(long version) {
        this.version = version;
    }

    public final void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }
}
