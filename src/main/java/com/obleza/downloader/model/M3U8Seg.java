package com.obleza.downloader.model;

import java.io.Serializable;

/**
 * One segment of an {@link M3U8}, or one byte range of a plain file (mp4StartIndex to
 * mp4EndIndex, both inclusive). The local file names derive from the index.
 */
public class M3U8Seg implements Serializable {
    public String url;
    public String name;
    public String parentUrl;
    public int index;
    public int sequence;
    public float duration;
    public long tsSize;
    public long contentLength;
    public boolean complete;
    public boolean isError;
    public int retryCount;
    public int segmentRetryTimes;

    public boolean hasKey;
    public String method;
    public String keyUri;
    public String keyIV;

    public boolean hasDiscontinuity;
    public boolean hasInitSegment;
    public String initSegmentUri;
    public String segmentByteRange;

    public long mp4StartIndex;
    public long mp4EndIndex;

    public void initTsAttributes(String url, float duration, int index, int sequence, boolean hasDiscontinuity) {
        this.url = url;
        this.duration = duration;
        this.index = index;
        this.name = getIndexName();
        this.sequence = sequence;
        this.hasDiscontinuity = hasDiscontinuity;
        this.tsSize = 0L;
    }

    public void setKeyConfig(String method, String keyUri, String keyIV) {
        this.hasKey = true;
        this.method = method;
        this.keyUri = keyUri;
        this.keyIV = keyIV;
    }

    public void setInitSegmentInfo(String initSegmentUri, String segmentByteRange) {
        this.hasInitSegment = true;
        this.initSegmentUri = initSegmentUri;
        this.segmentByteRange = segmentByteRange;
    }

    /** Local file name of the segment, e.g. "video_3.ts". */
    public String getIndexName() {
        return "video_" + index + ".ts";
    }

    /** Local file name of the segment's init section, e.g. "init_video_3.ts". */
    public String getInitSegmentName() {
        return "init_video_" + index + ".ts";
    }

    /** Local file name of the segment's key, e.g. "local_3.key". */
    public String getLocalKeyUri() {
        return "local_" + index + ".key";
    }
}
