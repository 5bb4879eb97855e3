/*
 * Plain holder for one variant stream's url and bandwidth figures, set and read through accessors
 * without checks.
 */
package m3u8;

/** One variant stream (#EXT-X-STREAM-INF) of a master playlist. */
public class M3u8Variant {
    private String url;
    /**
     * Both bandwidths stay 0 when they were never set.
     */
    private int bandwidth;
    private int averageBandwidth;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getAverageBandwidth() {
        return averageBandwidth;
    }

    public void setAverageBandwidth(int averageBandwidth) {
        this.averageBandwidth = averageBandwidth;
    }
}
