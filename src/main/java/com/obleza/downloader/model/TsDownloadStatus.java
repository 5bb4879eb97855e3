/*
 * Defines five int codes, 0 to 4, for the state of a single ts download, with a Companion copy for
 * object-style access. The numbers overlap with Status but mean different things: ERROR is 3 here
 * and 6 in Status, and 4 is SUCCESS here but DOWNLOADING there. An int must not be read with the
 * wrong annotation.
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
public @interface TsDownloadStatus {
    @NotNull
    Companion companion = Companion.INSTANCE;

    int IDLE = 0;
    int RUNNING = 1;
    int CANCEL = 2;
    int ERROR = 3;
    int SUCCESS = 4;

    /**
     * Values must stay equal to the interface constants above.
     */
    public static final class Companion {
        public static final int IDLE = 0;

        public static final int RUNNING = 1;

        public static final int CANCEL = 2;

        public static final int ERROR = 3;

        public static final int SUCCESS = 4;

        static final Companion INSTANCE = new Companion();

        private Companion() {
            // 单例，防止创建实例
        }
    }
}
