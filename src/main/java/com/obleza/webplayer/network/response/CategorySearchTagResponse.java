/*
 * One filter tag with an id, a class number, a name and a selection flag, plus a nested list of id
 * and name items beneath it.
 */
package com.obleza.webplayer.network.response;

import java.util.ArrayList;

public class CategorySearchTagResponse {
    public int id;
    public int classes;
    public String name;
    public boolean isSelected;
    public ArrayList<CategorySearchItemModel> data;

    public static class CategorySearchItemModel {
        public int id;
        public String name;
    }
}
