/*
 * Orders download entities by their createTime in ascending order, so the oldest tasks come first.
 */
package com.obleza.webplayer.fragment

import com.obleza.download.db.DownloadEntity

class DownloadEntityComparator : Comparator<DownloadEntity> {
    override fun compare(o1: DownloadEntity, o2: DownloadEntity): Int {
        return compareValues(o1.createTime, o2.createTime)
    }

}
