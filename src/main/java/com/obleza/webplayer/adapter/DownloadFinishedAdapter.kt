/*
 * Binds finished album downloads into list rows, and BaseQuickAdapter calls convert once for each
 * row it binds. The cover prefers a local picture path and falls back to the remote URL. editMode
 * is read only during convert, so a caller that changes it must rebind the rows before the
 * indicator changes.
 */
package com.obleza.webplayer.adapter

import android.text.TextUtils
import android.widget.ImageView
import app.tools.ImageUtils
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.network.response.AlbumListItemResponse

class DownloadFinishedAdapter(downloads: ArrayList<AlbumListItemResponse>) : BaseQuickAdapter<AlbumListItemResponse, BaseViewHolder>(
    LayoutResIds.itemDownloadFinished, downloads) {
    var editMode: Boolean = false

    override fun convert(holder: BaseViewHolder, item: AlbumListItemResponse) {
        val imageView = holder.getView<ImageView>(IdIds.ivCover)
        // TextUtils.isEmpty treats null and an empty string alike, so in either case the remote
        // picUrl is loaded.
        if (TextUtils.isEmpty(item.picPath)) {
            ImageUtils.loadAvatar(imageView, item.picUrl)
        } else {
            ImageUtils.loadAvatar(imageView, item.picPath)
        }
        holder.setGone(IdIds.selectIndicator, !editMode)
        // The indicator background is only set in edit mode; outside it the view is hidden, so a
        // recycled background cannot be seen.
        if (editMode) {
            holder.setBackgroundResource(
                IdIds.selectIndicator,
                if (item.isSelected) StringIds.bgSelected else StringIds.bgNormal
            )
        }

        // The total size picks its unit from the byte count with one decimal, e.g. 1536 bytes
        // shows as 1.5KB.
        holder.setText(IdIds.tvTitle, item.name)
            .setText(IdIds.tvEpisodeCountText, "共" + item.albumCount + "集")
            .setText(IdIds.tvTotalLength, ConvertUtils.byte2FitMemorySize(item.albumTotalLength, 1))
    }
}
