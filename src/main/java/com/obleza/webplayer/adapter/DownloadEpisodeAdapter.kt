/*
 * Shows downloaded episodes with their cover, formatted title, watched state and file size. In
 * edit mode, each row also shows a check image that reflects its isSelected flag.
 */
package com.obleza.webplayer.adapter

import android.text.TextUtils
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.download.db.DownloadEntity
import com.obleza.webplayer.R
import app.tools.DownloadTitleFormatter
import app.tools.ImageUtils

class DownloadEpisodeAdapter(downloads: ArrayList<DownloadEntity>) :
    BaseQuickAdapter<DownloadEntity, BaseViewHolder>(R.layout.item_download_episode, downloads) {

    /**
     * Read on every bind, so after changing it the rows must be rebound (for example with
     * notifyDataSetChanged) before the check images appear or disappear.
     */
    var editMode = false


    override fun convert(holder: BaseViewHolder, item: DownloadEntity) {
        // The local cover is preferred. The remote cover is used when coverFilePath is null or empty.
        if (TextUtils.isEmpty(item.coverFilePath)) {
            ImageUtils.loadAvatar(holder.getView(R.id.iv_episode_cover), item.coverUrl)
        } else {
            ImageUtils.loadAvatar(holder.getView(R.id.iv_episode_cover), item.coverFilePath)
        }


        // Outside edit mode the check image is hidden and its drawable is left untouched. Only in
        // edit mode is the drawable refreshed from isSelected.
        holder.setGone(R.id.iv_check, editMode.not())
        if (editMode) {
            holder.setBackgroundResource(R.id.iv_check, if (item.isSelected) R.drawable.ic_checked else R.drawable.ic_unchecked)
        }

        // Any watchTime above 0 counts as watched, and 0 or below shows as unwatched.
        val colorInt = if (item.watchTime > 0) R.color.text_watched else R.color.text_unwatched
        holder.setText(R.id.tv_episode_title, DownloadTitleFormatter.formatDownloadTitle(item))
            .setText(R.id.tv_watch_state, if (item.watchTime > 0) "已观看" else "未观看")
            .setTextColorRes(R.id.tv_watch_state, colorInt)
            .setText(R.id.tv_file_size, ConvertUtils.byte2FitMemorySize(item.fileSize, 1))
    }
}
