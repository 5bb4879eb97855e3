/*
 * Half-transparent overlay for picking a video source from a vertical list; it starts hidden.
 * show() makes it visible and starts a timer whose callback hides it again. Scrolling the list
 * cancels that timer while the user drags and restarts it otherwise, and tapping outside the list
 * hides the overlay at once. setData fills the list and scrolls to the entry marked selected.
 * Tapping an entry moves the selected flag to it, reports it through videoSourceClickListener and
 * hides the overlay. hideTimer holds the one pending auto-hide and is disposed before any
 * replacement.
 */
package com.obleza.webplayer.widget

import io.reactivex.disposables.Disposable
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.R
import com.obleza.webplayer.adapter.FullScreenSourceListAdapter
import com.obleza.webplayer.network.response.PlayInfoResponse
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import app.tools.RxTimerHelper

/**
 * 全屏换源视图
 */
class FullScreenChangeSourceView(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    /**
     * Built lazily on an empty list; init uses it, so it is really created during construction.
     */
    private val sourceAdapter: FullScreenSourceListAdapter by lazy { FullScreenSourceListAdapter(ArrayList()) }
    private val recyclerView: RecyclerView
    /**
     * The single pending auto-hide; show() and the scroll listener dispose the old one before
     * storing a new one, and hide() disposes it.
     */
    private var hideTimer: Disposable? = null

    var videoSourceClickListener: OnSourceClickListener? = null

    /**
     * Set by show() and hide() alongside visibility; callers can read it but only this class
     * writes it.
     */
    var isShowing = false
        private set

    init {
        LayoutInflater.from(context).inflate(R.layout.view_full_screen_change_source, this)
        setBackgroundColor(Color.parseColor("#80000000"))
        visibility = View.GONE
        // A clickable overlay takes the touches that land on it, so they do not reach the views
        // underneath.
        isClickable = true
        isFocusable = true
        findViewById<View>(R.id.change_source_outside).setOnClickListener { hide() }
        recyclerView = findViewById(R.id.rv_source_list)
        recyclerView.layoutManager = WrapLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = sourceAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // 拖动时取消自动隐藏，其余状态重新开始计时
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // While dragging, only the pending hide is cancelled and nothing new is
                    // started, so the overlay stays open as long as the finger is down.
                    hideTimer?.run { if (!isDisposed) dispose() }
                } else {
                    hideTimer?.dispose()
                    // Idle or settling restarts the countdown with a fresh timer.
                    hideTimer = RxTimerHelper.subscribeTimer(3000L) {
                        hide()
                    }
                }
            }
        })
        sourceAdapter.setOnItemClickListener { _, _, position ->
            val oldPos = sourceAdapter.data.indexOfFirst { it.isSelected }
            val newData = sourceAdapter.getItemOrNull(position) ?: return@setOnItemClickListener
            sourceAdapter.data[oldPos].isSelected = false
            sourceAdapter.notifyItemChanged(oldPos)
            newData.isSelected = true
            sourceAdapter.notifyItemChanged(position)
            // Posted so the callback and hide run on a later main-thread pass, after both
            // item-changed notifications have been issued.
            post {
                videoSourceClickListener?.onSourceSelected(newData)
                hide()
            }
        }
        // Starts in the hidden state; hideTimer is still null here, so only the flag and
        // visibility change.
        hide()
    }

    fun hide() {
        hideTimer?.dispose()
        isShowing = false
        visibility = View.GONE
    }

    fun refreshData() {
        sourceAdapter.notifyDataSetChanged()
    }

    fun show() {
        isShowing = true
        visibility = View.VISIBLE
        hideTimer?.dispose()
        hideTimer = RxTimerHelper.subscribeTimer(2700L) {
            hide()
        }
    }

    /**
     * A null or empty list returns early, leaving the current entries and scroll position
     * unchanged.
     */
    fun setData(data: ArrayList<PlayInfoResponse>?) {
        if (data.isNullOrEmpty()) return
        val newPos = data.indexOfFirst { it.isSelected }
        sourceAdapter.setList(data)
        // Queued on the RecyclerView so the scroll runs after setList has been handed to the
        // adapter.
        recyclerView.post {
            recyclerView.scrollToPosition(newPos)
        }
    }

    interface OnSourceClickListener {

        fun onSourceSelected(data: PlayInfoResponse)
    }
}
