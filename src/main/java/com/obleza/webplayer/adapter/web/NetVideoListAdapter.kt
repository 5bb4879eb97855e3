/*
 * Binds each WebPlayListEntity to the itemNetVideo row, showing its name and its play time as a
 * date; DraggableModule lets BaseQuickAdapter reorder rows by dragging.
 */
package com.obleza.webplayer.adapter.web

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds
import com.obleza.webplayer.db.entity.WebPlayListEntity

class NetVideoListAdapter(data: ArrayList<WebPlayListEntity>) :
    BaseQuickAdapter<WebPlayListEntity, BaseViewHolder>(
        ResourceIds.LayoutResIds.itemNetVideo, data
    ), DraggableModule {

    /**
     * playTime is read as epoch milliseconds and formatted in the device time zone, so 0 shows as
     * 1970-01-01 in a UTC zone.
     */
    override fun convert(holder: BaseViewHolder, item: WebPlayListEntity) {
        holder.setText(ResourceIds.IdIds.idNetVideoName, item.videoName)
            .setText(ResourceIds.IdIds.idNetPlayTime, TimeUtils.millis2String(item.playTime, "yyyy-MM-dd")
)
    }
}
