/*
 * Lists cast devices, binding each device's name into the single text view of a row.
 */
package com.obleza.webplayer.adapter

import cast.CastDevice
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.R

class CastScreenDevicesAdapter(data: ArrayList<CastDevice>) :
    BaseQuickAdapter<CastDevice, BaseViewHolder>(R.layout.item_cast_screen_device, data) {
    override fun convert(holder: BaseViewHolder, item: CastDevice) {
        holder.setText(R.id.tv_device_name, item.name)
    }
}
