/*
 * Plain holder, with no Room annotation, for one episode's playback point: episode number, source
 * id, start position and update time. HistoryEntity keeps a list of these, which Room writes
 * through VideoEpisodeConverter.
 */
package com.obleza.webplayer.db.entity;

public final class VideoEpisodeEntity {
    private int episode;
    private int sourceId;
    /**
     * Held as a long; every field defaults to 0 until set.
     */
    private long startPosition;
    private long updateTime;


    public final int getEpisode() {
        return this.episode;
    }

    public final int getSourceId() {
        return this.sourceId;
    }

    public final long getStartPosition() {
        return this.startPosition;
    }

    public final long getUpdateTime() {
        return this.updateTime;
    }

    public final void setEpisode(int episode) {
        this.episode = episode;
    }

    public final void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public final void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public final void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
