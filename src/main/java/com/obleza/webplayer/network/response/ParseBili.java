/*
 * Typed form of a parse result: a top-level code plus a BiliDetail holding title, cover,
 * description and a list of BiliItem entries, each with its own title, duration, URL, width,
 * height and accept list. Callers reach an item through getData, then getList, then an index, and
 * each step can return null, so every level needs a null check before going deeper.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;

public final class ParseBili {

    /**
     * An int code, 0 until set; nothing here interprets its value.
     */
    private int code;
    private @Nullable BiliDetail data;

    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final @Nullable BiliDetail getData() {
        return data;
    }

    public final void setData(@Nullable BiliDetail data) {
        this.data = data;
    }

    /**
     * Static nested class, so it can be created without a ParseBili instance.
     */
    public static final class BiliDetail {
        @Nullable
        private String title;
        @Nullable
        private String cover;
        @Nullable
        private String desc;
        /**
         * ArrayList of items; may be null or empty, and its order is whatever was set.
         */
        @Nullable
        private ArrayList<BiliItem> list;

        public final @Nullable String getTitle() {
            return title;
        }

        public final void setTitle(@Nullable String title) {
            this.title = title;
        };

        public final @Nullable String getCover() {
            return cover;
        }

        public final void setCover(@Nullable String cover) {
            this.cover = cover;
        };

        public final @Nullable String getDesc() {
            return desc;
        }

        public final void setDesc(@Nullable String desc) {
            this.desc = desc;
        };

        public final @Nullable ArrayList<BiliItem> getList() {
            return list;
        }

        public final void setList(@Nullable ArrayList<BiliItem> list) {
            this.list = list;
        }
    }

    /**
     * One playable entry; height and width are plain ints and stay 0 if never set, so a 0 means no
     * size was given.
     */
    public static final class BiliItem {
        @Nullable
        private String title;
        private int duration;

        @Nullable
        private String url;
        private int height;
        private int width;
        /**
         * Nullable list of strings; nothing here limits its contents or length.
         */
        @Nullable
        private ArrayList<String> accept;

        public final @Nullable String getTitle() {
            return title;
        }

        public final void setTitle(@Nullable String title) {
            this.title = title;
        };

        public final int getDuration() {
            return duration;
        }

        public final void setDuration(int duration) {
            this.duration = duration;
        };

        public final @Nullable String getUrl() {
            return url;
        }

        public final void setUrl(@Nullable String url) {
            this.url = url;
        };

        public final int getHeight() {
            return height;
        }

        public final void setHeight(int height) {
            this.height = height;
        };

        public final int getWidth() {
            return width;
        }

        public final void setWidth(int width) {
            this.width = width;
        };

        public final @Nullable ArrayList<String> getAccept() {
            return accept;
        }

        public final void setAccept(@Nullable ArrayList<String> accept) {
            this.accept = accept;
        }
    }
}
