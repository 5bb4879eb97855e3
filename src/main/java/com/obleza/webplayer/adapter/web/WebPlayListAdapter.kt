/*
 * Binds each WebPlayListEntity to the itemWebPlay row with its name and play date; unlike the
 * other two adapters, it has no drag support.
 */
package com.obleza.webplayer.adapter.web

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds
import com.obleza.webplayer.db.entity.WebPlayListEntity

class WebPlayListAdapter(data: ArrayList<WebPlayListEntity>) :
    BaseQuickAdapter<WebPlayListEntity, BaseViewHolder>(
        ResourceIds.LayoutResIds.itemWebPlay, data
    ) {

    /**
     * playTime is read as epoch milliseconds and formatted as yyyy-MM-dd in the device time zone.
     */
    override fun convert(holder: BaseViewHolder, item: WebPlayListEntity) {
        holder.setText(ResourceIds.IdIds.idWebVideoName, item.videoName)
            .setText(ResourceIds.IdIds.idWebPlayTime, TimeUtils.millis2String(item.playTime, "yyyy-MM-dd")
)
    }
}
