package com.obleza.webplayer.network.response;

/**
 * One episode of a play source (an element of PlayInfoResponse.episodes), as the server sends it
 * (title, url), plus the state the screens keep on it: played/playing, the lock mark of an
 * ad-locked episode and the download status (0 none, 1..7 download states, 8 deleted).
 */
public class EpisodesResponse {
    private String title;
    private String url;
    private String videoTitle;
    private int status;
    public boolean played;
    public boolean playing;
    public boolean showLockAd;

    public EpisodesResponse() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isShowLockAd() {
        return showLockAd;
    }

    public void setShowLockAd(boolean showLockAd) {
        this.showLockAd = showLockAd;
    }

    /**
     * An episode counts as downloading (queued, running, paused, failed or done) for every status
     * but 0 (never downloaded) and 8 (deleted).
     */
    public boolean isDownloading() {
        return status != 0 && status != 8;
    }
}
