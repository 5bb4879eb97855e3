/*
 * Lists hot search keywords, one text row per item showing its name.
 */
package com.obleza.webplayer.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.network.response.HotSearchItemResponse

class HotSearchAdapter(data: ArrayList<HotSearchItemResponse>) : BaseQuickAdapter<HotSearchItemResponse, BaseViewHolder>(
    LayoutResIds.itemHotSearch, data
) {

    override fun convert(holder: BaseViewHolder, item: HotSearchItemResponse) {
        // Binds only the keyword name; no selection state or styling depends on the item.
        holder.setText(IdIds.tvKeyword, item.name)
    }
}
