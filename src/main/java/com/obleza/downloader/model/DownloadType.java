/*
 * Defines the int codes for download type as a source-only annotation, so the codes compile to
 * plain ints with no runtime trace. Companion repeats the same values for callers that read them
 * through an object.
 */
package com.obleza.downloader.model;

import org.jetbrains.annotations.NotNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.annotation.AnnotationRetention;

/**
 * 下载类型
 */
@Retention(RetentionPolicy.SOURCE)
@kotlin.annotation.Retention(AnnotationRetention.SOURCE)
public @interface DownloadType {
    /**
     * Points at the one Companion instance, whose constants must equal the interface's values.
     */
    @NotNull
    Companion companion = Companion.INSTANCE;

    int SELF = 0;
    int TX = 2;

    /**
     * Duplicates SELF and TX; changing one copy without the other splits their values.
     */
    public static final class Companion {
        public static final int SELF = 0;

        public static final int TX = 2;

        static final Companion INSTANCE = new Companion();

        private Companion() {
            // 单例，防止创建实例
        }
    }
}
