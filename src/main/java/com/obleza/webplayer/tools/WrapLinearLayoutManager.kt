/*
 * A LinearLayoutManager whose layout pass catches any exception instead of letting it crash the
 * app.
 */
package com.obleza.webplayer.tools

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 解决 RecyclerView 在使用 onLayoutChildren 时的异常问题
 */
class WrapLinearLayoutManager(
    context: Context,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout) {
    
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // If the superclass layout throws, the stack trace is printed and this pass stops there;
        // the next layout request calls it again.
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
