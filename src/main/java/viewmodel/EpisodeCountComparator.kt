/*
 * Orders play sources by episode count, most first, and a null episode list counts as zero.
 */
package viewmodel

import com.obleza.webplayer.network.response.PlayInfoResponse

/**
 * 按剧集数量降序排序
 */
class EpisodeCountComparator : Comparator<PlayInfoResponse> {
    override fun compare(o1: PlayInfoResponse, o2: PlayInfoResponse): Int {
        return (o2.episodes?.size ?: 0).compareTo(o1.episodes?.size ?: 0)
    }
}
