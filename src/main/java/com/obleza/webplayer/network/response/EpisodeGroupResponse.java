package com.obleza.webplayer.network.response;

import Jf.m_2;

import java.util.List;

/**
 * start and end are not checked against each other or derived from episodes. Callers must keep
 * them consistent with the list.
 */
public final class EpisodeGroupResponse {

    private int start;
    private int end;
    private boolean isSelected;
    /**
     * May be null. The getter returns this same list, not a copy.
     */
    private @m_2 List<EpisodesResponse> episodes;

    public final int getStart() {
        return start;
    }

    public final void setStart(int start) {
        this.start = start;
    }

    public final int getEnd() {
        return end;
    }

    public final void setEnd(int end) {
        this.end = end;
    }

    public final boolean isSelected() {
        return isSelected;
    }

    public final void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public final @m_2 List<EpisodesResponse> getEpisodes() {
        return episodes;
    }

    public final void setEpisodes(@m_2 List<EpisodesResponse> episodes) {
        this.episodes = episodes;
    }

}
