/*
 * Shows the episodes of a video in a grid or a list layout, chosen by layoutMode for every item at
 * once. convert colours the title and shows a playing icon for the current episode. It also shows
 * or hides the markers for downloaded, played and lock-ad states.
 */
package com.obleza.webplayer.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.ColorIds
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.network.response.EpisodesResponse
import app.tools.ImageUtils

class VideoDetailEpisodeAdapter : BaseDelegateMultiAdapter<EpisodesResponse, BaseViewHolder> {

    /**
     * 2 selects the grid layout and any other value the list layout; after a change the rows need
     * rebinding before the new type applies.
     */
    var layoutMode: Int = 2

    constructor(list: ArrayList<EpisodesResponse>?) : super(list) {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<EpisodesResponse>() {
            override fun getItemType(data: List<EpisodesResponse>, position: Int): Int {
                return if (layoutMode == 2) 0 else 1
            }
        })
        getMultiTypeDelegate()?.let {
            it.addItemType(0, LayoutResIds.itemEpisodeGrid)
            it.addItemType(1, LayoutResIds.itemEpisodeList)
        }
    }

    override fun convert(holder: BaseViewHolder, item: EpisodesResponse) {
        val imageView = holder.getView<ImageView>(IdIds.ivEpisodePlaying)
        if (item.isPlaying()) {
            holder.setTextColorRes(IdIds.tvEpisodeTitle, ColorIds.episodeTitlePlaying)
            imageView.visibility = View.VISIBLE
            ImageUtils.loadImageDefault(imageView, StringIds.episodePlaying)
        } else {
            holder.setTextColorRes(IdIds.tvEpisodeTitle, ColorIds.episodeTitleNormal)
            imageView.visibility = View.GONE
        }
        holder.setText(IdIds.tvEpisodeTitle, item.title)
        // Only status 7 shows the downloadFinished badge. Every other status yields 0, which hides
        // the view and clears its background.
        val vipRes = if (item.status == 7) StringIds.downloadFinished else 0
        holder.setGone(IdIds.ivEpisodeStatus,vipRes == 0)
            .setBackgroundResource(IdIds.ivEpisodeStatus, vipRes)
        holder.setGone(IdIds.ivEpisodePlayed, !item.isPlayed())
        holder.setGone(IdIds.ivEpisodeLockAd, !item.isShowLockAd())
    }
}
