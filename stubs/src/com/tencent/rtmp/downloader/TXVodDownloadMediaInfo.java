// Stand-in for com.tencent.rtmp.downloader.TXVodDownloadMediaInfo of the Tencent LiteAV player
// SDK (com.tencent.liteav:LiteAVSDK_Player, not served here): one download and its state.
package com.tencent.rtmp.downloader;

public class TXVodDownloadMediaInfo {
    public static final int STATE_INIT = 0;
    public static final int STATE_START = 1;
    public static final int STATE_STOP = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_FINISH = 4;

    final String url;
    final String userName;
    final long preferredResolution;
    volatile String playPath;
    volatile int speed;
    volatile float progress;
    volatile long downloadSize;
    volatile long size;
    volatile int downloadState = STATE_INIT;
    /** Segments already on disk that were counted into downloadSize. */
    int resumedSegments;

    TXVodDownloadMediaInfo(String url, long preferredResolution, String userName) {
        this.url = url;
        this.preferredResolution = preferredResolution;
        this.userName = userName;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    /** Local file to play: the rewritten playlist of an HLS download, or the file itself. */
    public String getPlayPath() {
        return playPath;
    }

    /** Download speed in KB/s. */
    public int getSpeed() {
        return speed;
    }

    /** Share downloaded, 0..1. */
    public float getProgress() {
        return progress;
    }

    /** Bytes downloaded so far. */
    public long getDownloadSize() {
        return downloadSize;
    }

    /** Total bytes, when known. */
    public long getSize() {
        return size;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public boolean isDownloadFinished() {
        return downloadState == STATE_FINISH;
    }
}
