/*
 * Renders video search results, one itemSearchResult row each, with name, director, actor and a
 * cover thumbnail. It mixes in LoadMoreModule so the list can page in further results.
 */
package com.obleza.webplayer.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.db.entity.CommonVideoEntity
import app.tools.ImageUtils

class SearchResultAdapter (data: ArrayList<CommonVideoEntity>) : BaseQuickAdapter<CommonVideoEntity,BaseViewHolder>(
    layoutResId = LayoutResIds.itemSearchResult,data), LoadMoreModule{

    override fun convert(holder: BaseViewHolder, item: CommonVideoEntity) {
        // Null fields fall back to an empty string, so a video without a director shows the bare
        // 导演： prefix rather than the word null that String.format would print.
        val name = item.name ?: ""
        val director = item.director ?: ""
        val actor = item.actor ?: ""
        holder.setText(IdIds.tvSearchName,name)
            .setText(IdIds.tvSearchDirector,String.format("导演：%s",director))
            .setText(IdIds.tvSearchActor, String.format("主演：%s",actor))
        ImageUtils.loadThumbnail(holder.getView(IdIds.ivSearchCover),item.pic)

    }


}
