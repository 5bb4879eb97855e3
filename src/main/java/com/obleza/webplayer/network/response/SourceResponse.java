package com.obleza.webplayer.network.response;

import java.util.ArrayList;

/**
 * Home config entry for one play source: its sort weight and the parse URLs tried for it.
 */
public class SourceResponse {
    public int sourceId;
    public int weight;
    public ArrayList<SourceItemResponse> analysisUrl;
}
