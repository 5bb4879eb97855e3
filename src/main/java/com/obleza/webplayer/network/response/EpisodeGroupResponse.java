/*
 * One range of episodes from start to end, with a selection flag and the episodes in that range.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class EpisodeGroupResponse {

    /**
     * Start and end are plain ints that nothing here checks against each other or against the size
     * of episodes, so whoever builds the group keeps them consistent.
     */
    private int start;
    private int end;
    private boolean isSelected;
    /**
     * Null for a group built without setEpisodes, not an empty list.
     */
    private @Nullable List<EpisodesResponse> episodes;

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

    public final @Nullable List<EpisodesResponse> getEpisodes() {
        return episodes;
    }

    public final void setEpisodes(@Nullable List<EpisodesResponse> episodes) {
        this.episodes = episodes;
    }

}
