/*
 * Builds a stack of tag rows, one per inner list, each row a horizontal RecyclerView with its own
 * CategorySearchTagItemAdapter. Selection is single-choice within a row: a click moves the
 * isSelected flag and reports the whole category structure to the callback.
 */
package com.obleza.webplayer.adapter

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.R
import com.obleza.webplayer.network.response.CategorySearchTagResponse
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.CategorySearchTagView

class CategorySearchTagListAdapter(
    private val category: ArrayList<ArrayList<CategorySearchTagResponse>>,
    private val listener: CategorySearchTagView.OnTagSelectedCallback?
) : BaseQuickAdapter<ArrayList<CategorySearchTagResponse>, BaseViewHolder>(R.layout.item_category_search_tag_list, category) {
    override fun convert(holder: BaseViewHolder, item: ArrayList<CategorySearchTagResponse>) {
        val rvTag = holder.getView<RecyclerView>(R.id.rv_tag)
        rvTag.setHasFixedSize(true)
        rvTag.layoutManager = WrapLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        val categorySearchTagAdapter = CategorySearchTagItemAdapter(item)
        categorySearchTagAdapter.setOnItemClickListener { _, _, tagPosition ->
            val selectedCategoryIndex = item.indexOfFirst { it.isSelected }
            // Acts only when a tag is already selected and a different one is clicked. If no tag
            // in the row is selected the click is ignored, and so is a click on the selected tag.
            // Example: with 0 selected and 2 clicked, 0 is cleared, 2 is set and both items are
            // redrawn.
            if (selectedCategoryIndex != -1 && selectedCategoryIndex != tagPosition) {
                categorySearchTagAdapter.data[selectedCategoryIndex].isSelected = false
                categorySearchTagAdapter.notifyItemChanged(selectedCategoryIndex)
                categorySearchTagAdapter.data[tagPosition].isSelected = true
                categorySearchTagAdapter.notifyItemChanged(tagPosition)
                // The callback gets every row, not just the changed one, so it can read the
                // selected tag of each row.
                listener?.onTabSelected(category)
            }
        }

        rvTag.adapter = categorySearchTagAdapter
    }
}
