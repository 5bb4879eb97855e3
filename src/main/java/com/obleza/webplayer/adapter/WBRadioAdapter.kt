/*
 * Shows radio-style choices, one itemRadio row each, with the content text and a background that
 * reflects isSelected.
 */
package com.obleza.webplayer.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.network.response.WBRadioModel

class WBRadioAdapter (data: ArrayList<WBRadioModel>) :
    BaseQuickAdapter<WBRadioModel,BaseViewHolder>(LayoutResIds.itemRadio,data){

    override fun convert(holder: BaseViewHolder, item: WBRadioModel) {
        holder.setText(IdIds.tvRadioContent,item.content)
        // Both branches set the background, so a recycled row never keeps the selected look of a
        // previous item.
        if(item.isSelected){
            holder.setBackgroundResource(IdIds.layoutRadio, StringIds.radioSelected)
        }else{
            holder.setBackgroundResource(IdIds.layoutRadio,StringIds.radioNormal)
        }
    }
}
