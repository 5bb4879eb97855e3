package com.obleza.downloader.model;

import org.jetbrains.annotations.NotNull;

import androidx.annotation.IntRange;

/**
 * <pre>
 *
 * 下载相关参数
 * </pre>
 */
public final class DownloadParams {
    /**
     * Only instance, since the constructor is private; it just forwards to the shared static
     * fields.
     */
    @NotNull
    public static final DownloadParams INSTANCE = new DownloadParams();

    /**
     * Default 3, inside the annotated range 1 to 5.
     */
    @IntRange(from = 1, to = 5)
    private static int maxRetryTimes = 3;
    /**
     * Default 10; the annotation allows 0 to 20.
     */
    @IntRange(from = 0, to = 20)
    private static int maxErrorTsCount = 10;
    /**
     * Default 30 * 1000 = 30000, inside the annotated range 1000 to 60000.
     */
    @IntRange(from = 1000, to = 60000)
    private static int networkTimeOut = 30 * 1000;
    @IntRange(from = 1, to = 10)
    private static int maxThreadNumber = 3;
    @IntRange(from = 1, to = 10)
    private static int maxDownloadQueueCount = 3;

    /**
     * Default 20, inside the annotated range 1 to 30.
     */
    @IntRange(from = 1, to = 30)
    private static int maxDownloadStackCount = 20;

    private DownloadParams() {
        // 单例，防止创建实例
    }

    public final int getMaxDownloadQueueCount() {
        return DownloadParams.maxDownloadQueueCount;
    }

    public final int getMaxDownloadStackCount() {
        return DownloadParams.maxDownloadStackCount;
    }

    public final int getMaxErrorTsCount() {
        return DownloadParams.maxErrorTsCount;
    }

    public final int getMaxRetryTimes() {
        return DownloadParams.maxRetryTimes;
    }

    public final int getMaxThreadNumber() {
        return DownloadParams.maxThreadNumber;
    }

    public final int getNetworkTimeOut() {
        return DownloadParams.networkTimeOut;
    }

    /**
     * The value is stored unchecked, so a 0 or a negative count passed here is kept as is.
     */
    public final void setMaxDownloadQueueCount(int maxDownloadQueueCount) {
        DownloadParams.maxDownloadQueueCount = maxDownloadQueueCount;
    }

    public final void setMaxDownloadStackCount(int maxDownloadStackCount) {
        DownloadParams.maxDownloadStackCount = maxDownloadStackCount;
    }

    public final void setMaxErrorTsCount(int maxErrorTsCount) {
        DownloadParams.maxErrorTsCount = maxErrorTsCount;
    }

    public final void setMaxRetryTimes(int maxRetryTimes) {
        DownloadParams.maxRetryTimes = maxRetryTimes;
    }

    public final void setMaxThreadNumber(int maxThreadNumber) {
        DownloadParams.maxThreadNumber = maxThreadNumber;
    }

    public final void setNetworkTimeOut(int networkTimeOut) {
        DownloadParams.networkTimeOut = networkTimeOut;
    }
}
