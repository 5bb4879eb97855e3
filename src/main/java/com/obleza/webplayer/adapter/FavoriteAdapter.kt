/*
 * Binds favourites into the shared video-record row, showing poster, name and a description
 * prefixed with a label. The watched-time line of that layout is hidden here. editMode toggles the
 * selection check.
 */
package com.obleza.webplayer.adapter

import android.widget.TextView
import app.tools.ImageUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.db.entity.FavoriteEntity

class FavoriteAdapter(historyVideoBeans: ArrayList<FavoriteEntity>) : BaseQuickAdapter<FavoriteEntity, BaseViewHolder>(
    LayoutResIds.itemVideoRecord, historyVideoBeans) {
    var editMode: Boolean = false

    override fun convert(holder: BaseViewHolder, item: FavoriteEntity) {
        ImageUtils.loadAvatar(holder.getView(IdIds.ivPoster), item.pic)
        holder.setText(IdIds.tvName, item.name)
            .setGone(IdIds.selectCheck, !this.editMode)

        val tvSubtitle = holder.getView<TextView>(IdIds.tvSubtitle)
        // Set on each bind so that the description can use two lines in this row.
        tvSubtitle.setMaxLines(2)
        tvSubtitle.setText("简介:" + item.description)
        holder.setGone(IdIds.tvWatchedTime, true)

        // The card background follows isSelected whether or not edit mode is on.
        val background = if (item.isSelected) StringIds.bgSelected else StringIds.bgNormal
        holder.setBackgroundResource(IdIds.cardBackground, background)
    }
}
