/*
 * Orders play sources by weight, highest first, by comparing the second argument against the
 * first.
 */
package viewmodel

import com.obleza.webplayer.network.response.PlayInfoResponse

/**
 * 按权重降序排序
 */
class WeightComparator : Comparator<PlayInfoResponse> {
    override fun compare(o1: PlayInfoResponse, o2: PlayInfoResponse): Int {
        return compareValues(o2.weight, o1.weight)
    }
}
