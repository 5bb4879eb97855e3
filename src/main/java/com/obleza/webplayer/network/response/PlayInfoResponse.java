/*
 * One play source with its episodes, weight and flags, ordered by episode count.
 */
package com.obleza.webplayer.network.response;

import java.util.ArrayList;

public class PlayInfoResponse implements Comparable<PlayInfoResponse> {
    public int id;
    public int weight;
    public boolean hasDownloads;
    public boolean isSelected;
    public int down;
    public ArrayList<EpisodesResponse> episodes;

    @Override
    public int compareTo(PlayInfoResponse o) {
        if (episodes != null && o != null && o.episodes != null) {
            return episodes.size() - o.episodes.size();
        }
        return 0;
    }
}
