/*
 * Binds unfinished download entities. Each convert call sets the title, then the status block,
 * progress bar, cover and selection indicator. bindStatus turns the numeric status into status
 * text, colours and the percent and size fields, and uses formatPercent and formatSpeed for the
 * strings. editMode is read on every bind, so a caller must rebind after changing it.
 */
package com.obleza.webplayer.adapter

import android.text.TextUtils
import android.widget.ImageView
import android.widget.ProgressBar
import app.tools.DownloadTitleFormatter
import app.tools.ImageUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.NumberUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.download.db.DownloadEntity
import com.obleza.webplayer.ResourceIds.ColorIds
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds

/**
 * Lists unfinished downloads. The status text, colours and the visibility of speed and size all
 * follow DownloadEntity.status.
 */
class DownloadingAdapter(downloads: ArrayList<DownloadEntity>) : BaseQuickAdapter<DownloadEntity, BaseViewHolder>(
    LayoutResIds.itemDownloading, downloads) {
    var editMode: Boolean = false

    override fun convert(holder: BaseViewHolder, item: DownloadEntity) {
        holder.setText(IdIds.tvTitle, DownloadTitleFormatter.formatDownloadTitle(item))
        bindStatus(item, holder)

        // percent is a Float, and toInt truncates it, so 42.9 fills the bar to 42.
        holder.getView<ProgressBar>(IdIds.progressBar).progress = item.percent.toInt()
        val imageView = holder.getView<ImageView>(IdIds.ivCover)
        // The local cover file is used first; a null or empty path falls back to coverUrl.
        if (TextUtils.isEmpty(item.coverFilePath)) {
            ImageUtils.loadAvatar(imageView, item.coverUrl)
        } else {
            ImageUtils.loadAvatar(imageView, item.coverFilePath)
        }
        // The background follows item.isSelected even outside edit mode, because the indicator is
        // then hidden.
        holder.setBackgroundResource(IdIds.selectIndicator, if (item.isSelected) StringIds.bgSelected else StringIds.bgNormal)
            .setGone(IdIds.selectIndicator, !editMode)
    }

    /**
     * Formats with two fraction digits and appends a percent sign; bindStatus shows the result in
     * tvSpeed, not in the status line.
     */
    fun formatPercent(percent: Float): String {
        return NumberUtils.format(percent, 2) + "%"
    }

    /**
     * speed is in bytes per second, so 2048 gives "2.00KB/s"; it is shown as the status text while
     * downloading.
     */
    fun formatSpeed(speed: Long): String {
        return ConvertUtils.byte2FitMemorySize(speed, 2) + "/s"
    }

    // States: 1 waiting, 2 preparing, 3/4 downloading, 5 paused, 6 failed
    fun bindStatus(item: DownloadEntity, holder: BaseViewHolder) {
        // A status outside 1 to 6 matches no branch, so the row keeps the values it was last bound
        // with.
        when (item.status) {
            // Waiting and paused use the plain text colour; preparing and downloading use the
            // accent colour.
            1 -> holder.setText(IdIds.tvStatus, "等待下载")
                .setTextColorRes(IdIds.tvStatus, ColorIds.colorText)
                .setBackgroundResource(IdIds.statusBackground, StringIds.bgWaiting)
                .setGone(IdIds.tvSpeed, false).setText(IdIds.tvSpeed, formatPercent(item.percent))
                .setGone(IdIds.tvSize, false).setText(IdIds.tvSize, ConvertUtils.byte2FitMemorySize(item.fileSize, 1))

            // Same fields as waiting, but with the accent colour and the preparing background.
            2 -> holder.setTextColorRes(IdIds.tvStatus, ColorIds.colorAccent)
                .setBackgroundResource(IdIds.statusBackground, StringIds.bgPreparing)
                .setText(IdIds.tvStatus, "准备下载")
                .setGone(IdIds.tvSpeed, false).setText(IdIds.tvSpeed, formatPercent(item.percent))
                .setGone(IdIds.tvSize, false).setText(IdIds.tvSize, ConvertUtils.byte2FitMemorySize(item.fileSize, 1))

            // Both 3 and 4 show the live speed as the status text and share the preparing
            // background, e.g. 1048576 shows as "1.00MB/s".
            3,
            4 -> holder.setTextColorRes(IdIds.tvStatus, ColorIds.colorAccent)
                .setBackgroundResource(IdIds.statusBackground, StringIds.bgPreparing)
                .setText(IdIds.tvStatus, formatSpeed(item.speed))
                .setGone(IdIds.tvSpeed, false).setText(IdIds.tvSpeed, formatPercent(item.percent))
                .setGone(IdIds.tvSize, false).setText(IdIds.tvSize, ConvertUtils.byte2FitMemorySize(item.fileSize, 1))

            // Paused keeps percent and size visible on the inactive background.
            5 -> holder.setText(IdIds.tvStatus, "已暂停")
                .setTextColorRes(IdIds.tvStatus, ColorIds.colorText)
                .setBackgroundResource(IdIds.statusBackground, StringIds.bgInactive)
                .setGone(IdIds.tvSpeed, false).setText(IdIds.tvSpeed, formatPercent(item.percent))
                .setGone(IdIds.tvSize, false).setText(IdIds.tvSize, ConvertUtils.byte2FitMemorySize(item.fileSize, 1))

            // A null errorMessage falls back to a fixed message. Speed and size are hidden here,
            // and every other branch shows them again when the row is rebound.
            6 -> holder.setText(IdIds.tvStatus, item.errorMessage ?: "下载出错，请稍后重试！")
                .setTextColorRes(IdIds.tvStatus, ColorIds.colorError)
                .setBackgroundResource(IdIds.statusBackground, StringIds.bgInactive)
                .setGone(IdIds.tvSpeed, true)
                .setGone(IdIds.tvSize, true)
        }
    }
}
