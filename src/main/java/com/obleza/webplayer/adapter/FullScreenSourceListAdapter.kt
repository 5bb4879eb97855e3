/*
 * Lists play sources in the full-screen picker with a resolution label and an episode count, and
 * the selected source is shown in the accent colour.
 */
package com.obleza.webplayer.adapter

import app.tools.AppHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.ColorIds
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.network.response.PlayInfoResponse

class FullScreenSourceListAdapter(sources: ArrayList<PlayInfoResponse>) : BaseQuickAdapter<PlayInfoResponse, BaseViewHolder>(
    LayoutResIds.itemFullScreenSource, sources) {
    override fun convert(holder: BaseViewHolder, item: PlayInfoResponse) {
        holder.setText(IdIds.tvFullResolution, AppHelper.getResolutionLabel(item.id))
        // The count comes from the episodes list size; when hasDownloads is true, the longer text
        // also notes downloaded videos.
        holder.setText(
            IdIds.tvEpisodeNum,
            if (item.hasDownloads) "(共" + item.episodes.size + "集，有已下载视频)" else "(共" + item.episodes.size + "集)"
        )

        // Unselected sources use the muted colour.
        holder.setTextColorRes(
            IdIds.tvFullResolution,
            if (item.isSelected) ColorIds.colorAccent else ColorIds.colorMuted
        )
    }
}
