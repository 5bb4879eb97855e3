/*
 * Holds the mutable state of one playlist segment: where to fetch it, the local file it is written
 * to, its key attributes, its size, the bytes downloaded so far, and its retry and completion
 * flags. The local file name is tied to the index. setIndex, and the two-argument setUrl that
 * calls it, overwrite any name set earlier with setName, so whichever call comes last decides the
 * name.
 */
package m3u8;

/**
 * One segment of an {@link M3u8Playlist}: its url, the local file name it is saved under, its
 * key (if encrypted) and its download state.
 */
public class M3u8Segment {
    private String url;
    private int index;
    private String name;
    private String method;
    private String keyUri;
    private String keyIV;
    private long tsSize;
    private long downloaded;
    private int retryCount;
    private boolean retrying;
    private boolean done;

    public String getUrl() {
        return url;
    }

    /**
     * Changes only the url; the index and the name stay as they were.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /** Sets the url and the index; the local file name is derived from the index. */
    public void setUrl(String url, int index) {
        this.url = url;
        setIndex(index);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        // Index 7 gives "local_7.ts", and the name is rebuilt every time the index is set.
        this.name = "local_" + index + ".ts";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets all three key fields together, so passing nulls clears them.
     */
    public void setKey(String method, String keyUri, String keyIV) {
        this.method = method;
        this.keyUri = keyUri;
        this.keyIV = keyIV;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getKeyUri() {
        return keyUri;
    }

    public void setKeyUri(String keyUri) {
        this.keyUri = keyUri;
    }

    public String getKeyIV() {
        return keyIV;
    }

    public void setKeyIV(String keyIV) {
        this.keyIV = keyIV;
    }

    public long getTsSize() {
        return tsSize;
    }

    public void setTsSize(long tsSize) {
        this.tsSize = tsSize;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isRetrying() {
        return retrying;
    }

    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
