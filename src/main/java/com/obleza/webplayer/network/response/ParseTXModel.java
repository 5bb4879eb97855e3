/*
 * Nested holder for a parse result: the top object holds a VL, which holds a list of VI entries,
 * each with the two strings fvkey and fn. Reading an entry means going through getVl, getVi, then
 * an index, with a null check at each step.
 */
package com.obleza.webplayer.network.response;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;

/**
 * 解析腾讯视频
 */
public final class ParseTXModel {

    private @Nullable VL vl;

    public final @Nullable VL getVl() {
        return vl;
    }

    public final void setVl(@Nullable VL vl) {
        this.vl = vl;
    }

    public static final class VI {
        private @Nullable String fvkey;
        private @Nullable String fn;

        public final @Nullable String getFvkey() {
            return fvkey;
        }

        public final void setFvkey(@Nullable String fvkey) {
            this.fvkey = fvkey;
        }

        public final @Nullable String getFn() {
            return fn;
        }

        public final void setFn(@Nullable String fn) {
            this.fn = fn;
        };

    }

    /**
     * Wraps only the list, so a missing VL and a missing list both end in null for the caller.
     */
    public static final class VL {
        private @Nullable ArrayList<VI> vi;

        public final @Nullable ArrayList<VI> getVi() {
            return vi;
        }

        public final void setVi(@Nullable ArrayList<VI> vi) {
            this.vi = vi;
        }
    }
}
