/*
 * Shows one row per play source in the download picker, labelled with a resolution name looked up
 * from the source id. The whole row background marks selection.
 */
package com.obleza.webplayer.adapter

import app.tools.AppHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.network.response.PlayInfoResponse

class DownloadSourceAdapter(data: ArrayList<PlayInfoResponse>) : BaseQuickAdapter<PlayInfoResponse, BaseViewHolder>(
    LayoutResIds.itemDownloadSource, data) {

    override fun convert(holder: BaseViewHolder, item: PlayInfoResponse) {
        holder.setText(IdIds.tvResolution, AppHelper.getResolutionLabel(item.id))
        holder.itemView.setBackgroundResource(if (item.isSelected) StringIds.bgSourceSelected else StringIds.bgSourceNormal)
        // setGone hides the view when given true, so the badge shows only when hasDownloads is
        // true.
        holder.setGone(IdIds.badgeDownloads, !item.hasDownloads)
    }
}
