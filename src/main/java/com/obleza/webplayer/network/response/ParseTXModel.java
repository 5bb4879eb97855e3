package com.obleza.webplayer.network.response;

import Jf.m_2;

import java.util.ArrayList;

/**
 * 解析腾讯视频
 */
public final class ParseTXModel {

    /**
     * Callers must check vl, then its vi list, before reading fvkey or fn. Any level may be null.
     */
    private @m_2 VL vl;

    public final @m_2 VL getVl() {
        return vl;
    }

    public final void setVl(@m_2 VL vl) {
        this.vl = vl;
    }

    /**
     * Both strings may be null.
     */
    public static final class VI {
        private @m_2 String fvkey;
        private @m_2 String fn;

        public final @m_2 String getFvkey() {
            return fvkey;
        }

        public final void setFvkey(@m_2 String fvkey) {
            this.fvkey = fvkey;
        }

        public final @m_2 String getFn() {
            return fn;
        }

        public final void setFn(@m_2 String fn) {
            this.fn = fn;
        };

    }

    /**
     * vi may be null or empty.
     */
    public static final class VL {
        private @m_2 ArrayList<VI> vi;

        public final @m_2 ArrayList<VI> getVi() {
            return vi;
        }

        public final void setVi(@m_2 ArrayList<VI> vi) {
            this.vi = vi;
        }
    }
}
