/*
 * A GridLayoutManager with the given span count. Its layout pass catches any Exception and only
 * prints the stack trace, so a failed layout does not crash the app.
 */
package com.obleza.webplayer.tools

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 解决 RecyclerView 在使用 onLayoutChildren 时的异常问题 (grid)
 */
class WrapGridLayoutManager(
    context: Context,
    spanCount: Int
) : GridLayoutManager(context, spanCount) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            // An Error, unlike an Exception, is not caught and still propagates.
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
