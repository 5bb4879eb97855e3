/*
 * Single-choice list built from a RecyclerView added as the first child, backed by WBRadioModel
 * items. setOptions turns strings into items, with only the entry at index type selected. A tap
 * clears the previous selection, selects the tapped row, refreshes both rows and reports the index
 * to the listener set with setOnCheckedChangeListener.
 */
package com.obleza.webplayer.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.adapter.WBRadioAdapter
import com.obleza.webplayer.network.response.WBRadioModel
import com.obleza.webplayer.tools.WrapLinearLayoutManager

/**
 * 单选按钮组视图
 */
class WBRadioGroupView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private val adapter: WBRadioAdapter by lazy { WBRadioAdapter(ArrayList()) }
    /**
     * Only one listener is kept; setting another replaces it.
     */
    private var checkedListener: OnCheckedChangeListener? = null

    init {
        val recyclerView = RecyclerView(context)
        addView(recyclerView, 0, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        recyclerView.layoutManager = WrapLinearLayoutManager(context)
        recyclerView.adapter = adapter
        // The item animator and the adapter's own animation are switched off, so selection changes
        // redraw without animation.
        recyclerView.itemAnimator = null
        adapter.animationEnable = false
        adapter.setOnItemClickListener { _, _, position ->
            val selectIndex = adapter.data.indexOfFirst { it.isSelected() }
            // Tapping the row that is already selected changes nothing and sends no callback.
            if (selectIndex == position) return@setOnItemClickListener
            // A result of -1 means nothing was selected, for example when setOptions got a type
            // outside the list, so only the new row is set.
            if (selectIndex >= 0) {
                adapter.data[selectIndex].setSelected(false)
                adapter.notifyItemChanged(selectIndex)
            }
            adapter.data[position].setSelected(true)
            adapter.notifyItemChanged(position)
            checkedListener?.onChecked(position)
        }
    }

    fun setOptions(type:Int,data: ArrayList<String>) {
        val newData = ArrayList<WBRadioModel>()
        for ((index, s) in data.withIndex()) {
            val item = WBRadioModel()
            item.setContent(s)
            // With type 1 and ["a","b","c"], only "b" starts selected; with type 5, none does.
            item.setSelected(index == type)
            newData.add(item)
        }
        adapter.setList(newData)
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        checkedListener = listener
    }

    interface OnCheckedChangeListener {
        fun onChecked(position:Int)
    }
}
