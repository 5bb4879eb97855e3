/*
 * Holds a level number, lv, and a list of LimitInfoResponse entries.
 */
package com.obleza.webplayer.network.response;

import java.util.ArrayList;

public class LimitContentResponse {
    public int lv;
    public ArrayList<LimitInfoResponse> data;
}
