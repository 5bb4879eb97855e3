/*
 * Binds each WebPlayListEntity to the itemLocalVideo row, showing its name and its byte size as a
 * readable memory-size string; the DraggableModule interface gives the list BaseQuickAdapter's
 * drag-to-reorder support.
 */
package com.obleza.webplayer.adapter.web

import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds
import com.obleza.webplayer.db.entity.WebPlayListEntity

class LocalVideoListAdapter(data: ArrayList<WebPlayListEntity>) :
    BaseQuickAdapter<WebPlayListEntity, BaseViewHolder>(
        ResourceIds.LayoutResIds.itemLocalVideo, data
    ), DraggableModule {

    /**
     * Called by BaseQuickAdapter for each visible row; the size string comes from ConvertUtils
     * rather than the raw byte count.
     */
    override fun convert(holder: BaseViewHolder, item: WebPlayListEntity) {
        holder.setText(ResourceIds.IdIds.idLocalVideoName, item.videoName)
            .setText(ResourceIds.IdIds.idLocalSize, ConvertUtils.byte2FitMemorySize(item.size)
)
    }
}
