/*
 * A FlexboxLayoutManager whose layout pass catches any Exception and only prints its stack trace,
 * so a failing layout does not crash the app.
 */
package com.obleza.webplayer.tools

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager

/**
 * 解决 RecyclerView 在使用 onLayoutChildren 时的异常问题 (flex rows)
 */
open class WrapFlexLayoutManager(context: Context) : FlexboxLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Only Exception is caught here; an Error still propagates.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
