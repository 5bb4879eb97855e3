/*
 * Lists episodes for download in a grid or list layout chosen by layoutMode, with each episode's
 * title and a status badge. The title falls back to the video title when the episode has none.
 */
package com.obleza.webplayer.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.network.response.EpisodesResponse

class VideoDownloadAdapter : BaseDelegateMultiAdapter<EpisodesResponse, BaseViewHolder> {

    var layoutMode: Int = 2

    constructor(list: ArrayList<EpisodesResponse>?) : super(list) {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<EpisodesResponse>() {
            override fun getItemType(data: List<EpisodesResponse>, position: Int): Int {
                // Every row gets the same type: 2 gives the grid layout and any other value the
                // list layout.
                return if (layoutMode == 2) 0 else 1
            }
        })
        getMultiTypeDelegate()?.let {
            it.addItemType(0, LayoutResIds.itemEpisodeGrid)
            it.addItemType(1, LayoutResIds.itemEpisodeList)
        }
    }

    override fun convert(holder: BaseViewHolder, item: EpisodesResponse) {
        val title = if (TextUtils.isEmpty(item.title)) item.videoTitle else item.title
        holder.setText(IdIds.tvEpisodeTitle, title)
        // Statuses 1 and 5 show the waiting image, 2 to 4 running, 6 failed and 7 finished.
        // Unknown values give 0, which clears the background.
        val imageRes: Int = when (item.status) {
            1 -> {
                StringIds.downloadWaiting
            }
            2 -> {
                StringIds.downloadRunning
            }
            3 -> {
                StringIds.downloadRunning
            }
            4 -> {
                StringIds.downloadRunning
            }
            5 -> {
                StringIds.downloadWaiting
            }
            6 -> {
                StringIds.downloadFailed
            }
            7 -> {
                StringIds.downloadFinished
            }
            else -> {
                0
            }
        }
        // Visibility follows isDownloading rather than the status mapped above, so a resolved
        // image can still be hidden.
        holder.setGone(IdIds.ivEpisodeStatus, !item.isDownloading())
            .setBackgroundResource(IdIds.ivEpisodeStatus, imageRes)
    }
}
