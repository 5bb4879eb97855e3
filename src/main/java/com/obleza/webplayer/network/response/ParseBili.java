package com.obleza.webplayer.network.response;

import Jf.m_2;

import java.util.ArrayList;

/**
 * Does not extend BaseResponse, so code here is its own field. data may be null.
 */
public final class ParseBili {

    private int code;
    private @m_2 BiliDetail data;

    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final @m_2 BiliDetail getData() {
        return data;
    }

    public final void setData(@m_2 BiliDetail data) {
        this.data = data;
    }

    /**
     * Every field may be null, including the list. Check each one before reading.
     */
    public static final class BiliDetail {
        @m_2
        private String title;
        @m_2
        private String cover;
        @m_2
        private String desc;
        /**
         * Holds the entries. It is null when absent.
         */
        @m_2
        private ArrayList<BiliItem> list;

        public final @m_2 String getTitle() {
            return title;
        }

        public final void setTitle(@m_2 String title) {
            this.title = title;
        };

        public final @m_2 String getCover() {
            return cover;
        }

        public final void setCover(@m_2 String cover) {
            this.cover = cover;
        };

        public final @m_2 String getDesc() {
            return desc;
        }

        public final void setDesc(@m_2 String desc) {
            this.desc = desc;
        };

        public final @m_2 ArrayList<BiliItem> getList() {
            return list;
        }

        public final void setList(@m_2 ArrayList<BiliItem> list) {
            this.list = list;
        }
    }

    /**
     * One entry of the list. Numbers default to 0 when never set.
     */
    public static final class BiliItem {
        @m_2
        private String title;
        private int duration;

        @m_2
        private String url;
        /**
         * height and width are separate ints, 0 until set. Check for 0 before dividing by either.
         */
        private int height;
        private int width;
        /**
         * May be null.
         */
        @m_2
        private ArrayList<String> accept;

        public final @m_2 String getTitle() {
            return title;
        }

        public final void setTitle(@m_2 String title) {
            this.title = title;
        };

        public final int getDuration() {
            return duration;
        }

        public final void setDuration(int duration) {
            this.duration = duration;
        };

        public final @m_2 String getUrl() {
            return url;
        }

        public final void setUrl(@m_2 String url) {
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

        public final @m_2 ArrayList<String> getAccept() {
            return accept;
        }

        public final void setAccept(@m_2 ArrayList<String> accept) {
            this.accept = accept;
        }
    }
}
