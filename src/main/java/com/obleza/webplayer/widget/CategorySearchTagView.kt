/*
 * A vertical RecyclerView that shows rows of category search tags through
 * CategorySearchTagListAdapter and passes tag selections on to one callback set from outside.
 * showTabs makes the view visible and installs a new adapter on each call. hide makes it gone and
 * detaches the adapter.
 */
package com.obleza.webplayer.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.adapter.CategorySearchTagListAdapter
import com.obleza.webplayer.network.response.CategorySearchTagResponse

class CategorySearchTagView(
    context: Context,
    attrs: AttributeSet
) : RecyclerView(context, attrs) {

    private var tagSelectedCallback: OnTagSelectedCallback? = null

    init {
        // With no item animator, rows change without animation.
        itemAnimator = null
        layoutManager = LinearLayoutManager(context)
    }

    fun showTabs(tabList: ArrayList<ArrayList<CategorySearchTagResponse>>) {
        visibility = VISIBLE
        // The anonymous callback reads tagSelectedCallback only when a tag is selected, so a
        // callback registered after showTabs still receives events.
        val adapter = CategorySearchTagListAdapter(tabList, object : OnTagSelectedCallback {
            override fun onTabSelected(tabList: ArrayList<ArrayList<CategorySearchTagResponse>>) {
                tagSelectedCallback?.onTabSelected(tabList)
            }
        })
        this.adapter = adapter
        adapter.setList(tabList)
    }

    fun hide() {
        visibility = GONE
        removeAllViews()
        setAdapter(null)
    }

    /**
     * 设置标签选择回调
     */
    fun setOnCategoryTagSelectedCallback(callback: OnTagSelectedCallback) {
        tagSelectedCallback = callback
    }

    interface OnTagSelectedCallback {
        fun onTabSelected(tabList: ArrayList<ArrayList<CategorySearchTagResponse>>)
    }
}
