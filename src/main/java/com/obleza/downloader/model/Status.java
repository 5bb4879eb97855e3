/*
 * Defines nine int codes, 0 to 8, for a download's state, as a source-only annotation, so marked
 * ints carry no runtime check. Companion keeps a second copy of every value for object-style
 * access. A value added or changed at one place must also be changed at the other.
 */
package com.obleza.downloader.model;

import org.jetbrains.annotations.NotNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.annotation.AnnotationRetention;

/**
 * <pre>
 *
 * 下载状态
 * </pre>
 */
@Retention(RetentionPolicy.SOURCE)
@kotlin.annotation.Retention(AnnotationRetention.SOURCE)
public @interface Status {
    /**
     * The only Companion instance, reached from the interface.
     */
    @NotNull
    Companion companion = Companion.INSTANCE;

    /**
     * Codes run 0 to 8 with no gaps, so each state is one distinct int.
     */
    int IDLE = 0;
    int PENDING = 1;
    int PREPARE = 2;
    int START = 3;
    int DOWNLOADING = 4;
    int STOP = 5;
    int ERROR = 6;
    int SUCCESS = 7;
    int DELETE = 8;

    /**
     * Mirror of the interface constants above; keep both lists the same.
     */
    public static final class Companion {
        public static final int IDLE = 0;

        public static final int PENDING = 1;

        public static final int PREPARE = 2;

        public static final int START = 3;

        public static final int DOWNLOADING = 4;

        public static final int STOP = 5;

        public static final int ERROR = 6;

        public static final int SUCCESS = 7;

        public static final int DELETE = 8;


        static final Companion INSTANCE = new Companion();

        private Companion() {
            // 单例，防止创建实例
        }
    }
}
