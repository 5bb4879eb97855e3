/*
 * Lists play sources in a dialog. Each row shows a label derived from the source id, its episode
 * count, and a highlight color when the source is selected.
 */
package com.obleza.webplayer.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.R
import com.obleza.webplayer.network.response.PlayInfoResponse
import app.tools.AppHelper

class DialogSourceListAdapter(sources: ArrayList<PlayInfoResponse>) :
    BaseQuickAdapter<PlayInfoResponse, BaseViewHolder>(R.layout.item_dialog_source, sources) {

    override fun convert(holder: BaseViewHolder, item: PlayInfoResponse) {
        holder.setText(R.id.tv_source_name, AppHelper.getResolutionLabel(item.id))
        // Example: 12 episodes with downloads gives "(共12集，有已下载视频)", and without downloads it
        // gives "(共12集)".
        holder.setText(R.id.tv_episode_count,"(共" + item.episodes.size + "集" + (if (item.hasDownloads) "，有已下载视频" else "") + ")")
        holder.setTextColorRes(R.id.tv_source_name, if (item.isSelected) R.color.text_selected else R.color.text_normal)
    }
}
