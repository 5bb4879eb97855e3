/*
 * Shows one range label per episode group and colours the selected group differently from the
 * others.
 */
package com.obleza.webplayer.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.ColorIds
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.network.response.EpisodeGroupResponse

class EpisodeGroupAdapter(data: ArrayList<EpisodeGroupResponse>) : BaseQuickAdapter<EpisodeGroupResponse, BaseViewHolder>(
    LayoutResIds.itemEpisodeGroup, data
) {

    override fun convert(holder: BaseViewHolder, item: EpisodeGroupResponse) {
        // start is shown plus one and end as it is, so start 0 and end 50 display as "1 - 50".
        holder.setText(IdIds.tvRange, "${item.start + 1} - ${item.end}")
        if (item.isSelected) {
            holder.setTextColorRes(IdIds.tvRange, ColorIds.colorSelected)
        } else {
            holder.setTextColorRes(IdIds.tvRange, ColorIds.colorNormal)
        }
    }
}
