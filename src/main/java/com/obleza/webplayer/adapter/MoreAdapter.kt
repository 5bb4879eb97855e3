/*
 * Shows a list of DebLockingMoreResponse entries, one itemMore row each, with only the entry's
 * name bound to its text view.
 */
package com.obleza.webplayer.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.network.response.DebLockingMoreResponse

class MoreAdapter (areas: ArrayList<DebLockingMoreResponse>) :
    BaseQuickAdapter<DebLockingMoreResponse,BaseViewHolder>(LayoutResIds.itemMore,areas){

    override fun convert(holder: BaseViewHolder, item: DebLockingMoreResponse) {
        // Only the name is bound, so the row's other views keep whatever the layout defines.
        holder.setText(IdIds.tvMoreName,item.name)
    }
}
