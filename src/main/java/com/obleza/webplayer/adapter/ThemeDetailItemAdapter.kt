/*
 * Lists theme videos with a cover, name, actor, director and a line of score and year. When
 * showRank is set, each row is also marked with its rank, taken from its position. The first three
 * positions get their own badge background with no text. Later positions show their one-based
 * number on a shared background.
 */
package com.obleza.webplayer.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.db.entity.CommonVideoEntity
import app.tools.ImageUtils

class ThemeDetailItemAdapter (data: ArrayList<CommonVideoEntity>) : BaseQuickAdapter<CommonVideoEntity,BaseViewHolder>(
    LayoutResIds.itemThemeDetail,data){

    /**
     * This is read on every bind, so changing it affects rows only when they are bound again.
     */
    var showRank = false

    override fun convert(holder: BaseViewHolder, item: CommonVideoEntity) {
        ImageUtils.loadThumbnail(holder.getView(IdIds.ivThemeCover),item.pic)
        // When off, the rank view is not touched, so its look comes from the layout.
        if(showRank){
            when(holder.layoutPosition){
                0 -> {
                    holder.setText(IdIds.tvThemeRank,"")
                    holder.setBackgroundResource(
                        IdIds.tvThemeRank, StringIds.rankFirst
                    )
                }
                1 -> {
                    holder.setText(IdIds.tvThemeRank,"")
                    holder.setBackgroundResource(
                        IdIds.tvThemeRank, StringIds.rankSecond
                    )
                }
                2 -> {
                    holder.setText(IdIds.tvThemeRank,"")
                    holder.setBackgroundResource(
                        IdIds.tvThemeRank, StringIds.rankThird
                    )
                }
                else ->{
                    // Position 3 shows 4, keeping the number one-based.
                    holder.setText(IdIds.tvThemeRank,(holder.layoutPosition + 1).toString())
                    holder.setBackgroundResource(
                        IdIds.tvThemeRank, StringIds.rankOther
                    )
                }
            }
        }
        holder.setText(IdIds.tvThemeName,item.name)
            .setText(IdIds.tvThemeActor,"主演：${item.actor ?: ""}")
            .setText(IdIds.tvThemeDirector, "导演：${item.director ?: ""}")

        // Joins the parts so that a score of 8.5 with year Y gives 8.5分·Y. Either part alone
        // appears without the dot, and if both are empty the text is empty.
        val builder = StringBuilder()
        if (!TextUtils.isEmpty(item.score)) {
            builder.append(item.score)
            builder.append("分")
        }
        if (!TextUtils.isEmpty(item.year)) {
            if (builder.isNotEmpty()) {
                builder.append("·")
            }
            builder.append(item.year)
        }
        holder.setText(IdIds.tvThemeScore,builder)
    }
}
