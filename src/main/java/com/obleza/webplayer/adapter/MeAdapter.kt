/*
 * Binds each MeListResponse to one itemMe row for a list backed by the passed mutable list.
 */
package com.obleza.webplayer.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.network.response.MeListResponse

class MeAdapter (data: MutableList<MeListResponse>)
 : BaseQuickAdapter<MeListResponse,BaseViewHolder>(
    layoutResId = LayoutResIds.itemMe,data){

    override fun convert(holder: BaseViewHolder, item: MeListResponse) {
        // The chain works because setText returns the same holder; item.icon is applied as the
        // background resource id of the icon view.
        holder.setText(IdIds.tvMeName,item.name).setBackgroundResource(IdIds.ivMeIcon,item.icon)
    }
}
