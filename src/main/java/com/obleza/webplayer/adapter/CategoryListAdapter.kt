/*
 * Binds video entities into list rows: the cover thumbnail comes from pic, and name and
 * update_progress fill two text views. The adapter opts into load-more paging through
 * LoadMoreModule.
 */
package com.obleza.webplayer.adapter

import android.view.View
import android.widget.ImageView
import app.tools.ImageUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.R
import com.obleza.webplayer.db.entity.CommonVideoEntity

class CategoryListAdapter(data: ArrayList<CommonVideoEntity>) :
    BaseQuickAdapter<CommonVideoEntity, BaseViewHolder>(R.layout.item_category_list, data), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: CommonVideoEntity) {
        ImageUtils.loadThumbnail(holder.getView(R.id.iv_cover), item.pic)
        holder.setText(R.id.tv_name, item.name).setText(R.id.tv_update_progress, item.update_progress)

        // Rows are recycled, so the badge visibility is set in both cases. GONE also frees the
        // badge's space in the layout.
        holder.getView<ImageView>(R.id.iv_sp).visibility = if (item.sp) View.VISIBLE else View.GONE
    }
}
