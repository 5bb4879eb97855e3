/*
 * Filter data: three lists of the same tag type, grouped as tags, years and data, on top of
 * BaseResponse's status fields.
 */
package com.obleza.webplayer.network.response;

import com.obleza.webplayer.network.base.BaseResponse;

import java.util.ArrayList;

public class CategorySearchResponse extends BaseResponse {
    public ArrayList<CategorySearchTagResponse> tags;
    public ArrayList<CategorySearchTagResponse> years;
    public ArrayList<CategorySearchTagResponse> data;
}
