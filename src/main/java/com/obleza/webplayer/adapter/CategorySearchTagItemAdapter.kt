/*
 * Renders one horizontal row of search tags. The selected tag gets a highlight color, bold type
 * and a background drawable, and every other tag is plain.
 */
package com.obleza.webplayer.adapter

import android.graphics.Typeface
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.R
import com.obleza.webplayer.network.response.CategorySearchTagResponse

class CategorySearchTagItemAdapter(list: ArrayList<CategorySearchTagResponse>?) :
    BaseQuickAdapter<CategorySearchTagResponse, BaseViewHolder>(R.layout.item_category_search_tag, list) {
    override fun convert(holder: BaseViewHolder, item: CategorySearchTagResponse) {
        val tvTagTv = holder.getView<TextView>(R.id.tv_tag)
        tvTagTv.text = item.name
        if (item.isSelected) {
            holder.setTextColorRes(R.id.tv_tag, R.color.text_selected)
            tvTagTv.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            holder.setBackgroundResource(R.id.tv_tag, R.drawable.bg_tag_selected)
        } else {
            holder.setTextColorRes(R.id.tv_tag, R.color.text_normal)
            tvTagTv.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            // Resource id 0 clears the background. Every style property is set in both branches,
            // because a recycled view would otherwise keep the selected tag's look.
            holder.setBackgroundResource(R.id.tv_tag, 0)
        }
    }
}
