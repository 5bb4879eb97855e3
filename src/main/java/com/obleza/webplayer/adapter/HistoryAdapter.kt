/*
 * Binds watch-history entries into the same video-record row as favourites, adding the resume
 * episode and the watched time. editMode shows the selection check, and isSelected picks the card
 * background.
 */
package com.obleza.webplayer.adapter

import android.widget.TextView
import app.tools.ImageUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.db.entity.HistoryEntity
import formatting.TimeFormatter

class HistoryAdapter(historyVideoBeans: MutableList<HistoryEntity>)
 : BaseQuickAdapter<HistoryEntity, BaseViewHolder>(
    LayoutResIds.itemVideoRecord, historyVideoBeans) {
    var editMode: Boolean = false

    override fun convert(holder: BaseViewHolder, item: HistoryEntity) {
        ImageUtils.loadAvatar(holder.getView(IdIds.ivPoster), item.pic)
        holder.setText(IdIds.tvName, item.name)
            .setGone(IdIds.selectCheck, !this.editMode)

        val subtitle = holder.getView<TextView>(IdIds.tvSubtitle)
        // watchedEpisodePos is zero-based, so position 0 shows as episode 1.
        subtitle.setText(String.format("播放到第%d集", item.watchedEpisodePos + 1))
        // One line here, while favourites rows give the description two.
        subtitle.setMaxLines(1)

        holder.setText(
            IdIds.tvWatchedTime,
            String.format("已观看到：%s", TimeFormatter.format(item.watchedTime))
        )
        // Shown on every bind, because favourites rows hide this view in the same layout.
        holder.setGone(IdIds.tvWatchedTime, false)

        val background = if (item.isSelected) StringIds.bgSelected else StringIds.bgNormal
        holder.setBackgroundResource(IdIds.cardBackground, background)
    }
}
