package m3u8;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed HLS playlist of the new downloader: either a media list of segments, a master list of
 * variants, or a single (non-m3u8) file.
 */
public class M3u8Playlist {
    private String url;
    private final List<M3u8Segment> segments = new ArrayList<>();
    private ArrayList<M3u8Variant> variants;
    private boolean singleFile;
    private long totalLength;

    public M3u8Playlist(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addSegment(M3u8Segment segment) {
        segments.add(segment);
    }

    public List<M3u8Segment> getSegments() {
        return segments;
    }

    public ArrayList<M3u8Variant> getVariants() {
        return variants;
    }

    public void setVariants(ArrayList<M3u8Variant> variants) {
        this.variants = variants;
    }

    public boolean isSingleFile() {
        return singleFile;
    }

    public void setSingleFile(boolean singleFile) {
        this.singleFile = singleFile;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }
}
