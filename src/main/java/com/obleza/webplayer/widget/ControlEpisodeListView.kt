/*
 * An overlay panel that lists episodes, lets the user pick one and hides itself after a short idle
 * time. setData picks a grid or list layout from the adapter's layoutMode, so setCategory must run
 * first for the mode to take effect. It then loads the episodes and scrolls toward the one marked
 * isPlaying. show starts a 2700 ms auto-hide timer, and scrolling restarts it at 3000 ms once
 * dragging stops. Every hide path ends in hideEpisodeList, which cancels the timer and keeps the
 * showing flag in step with visibility.
 */
package com.obleza.webplayer.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.obleza.webplayer.R
import com.obleza.webplayer.adapter.VideoDetailEpisodeAdapter
import com.obleza.webplayer.network.response.EpisodesResponse
import com.obleza.webplayer.tools.WrapGridLayoutManager
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import app.tools.RxTimerHelper
import task.DelayedTask
import callback.EpisodeSelectCallback
import player.PlaybackControl

class ControlEpisodeListView(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs), PlaybackControl {
    /**
     * Tracks whether the panel is shown; only show and hideEpisodeList change it.
     */
    private var showing: Boolean = false

    /**
     * A lazily created adapter shared by the list, the click handler and the scroll helpers,
     * always reached through getEpisodeListAdapter.
     */
    private val episodeListAdapterLazy = lazy { VideoDetailEpisodeAdapter(ArrayList()) }
    private val episodeRecyclerView: RecyclerView

    private var episodeClickCallback: EpisodeSelectCallback? = null
    /**
     * The pending auto-hide timer; show and the scroll listener replace it, and hideEpisodeList
     * disposes it.
     */
    private var autoHideTask: DelayedTask? = null

    init {
        // With attachToRoot true, inflate returns this layout itself, so the background,
        // visibility and click settings below apply to the whole control.
        val rootView: View = LayoutInflater.from(context).inflate(
            R.layout.layout_control_episode_list,
            this,
            true
        )
        rootView.setBackgroundColor(Color.parseColor("#80000000"))
        rootView.visibility = GONE
        // Because the overlay is clickable and focusable, it consumes touches so they do not reach
        // views beneath it.
        rootView.isClickable = true
        rootView.isFocusable = true

        val btnClose = rootView.findViewById<View>(R.id.close_view)
        btnClose.setOnClickListener {
            hideOnClick(this, it)
        }

        episodeRecyclerView = rootView.findViewById(R.id.episode_recycler_view)
        episodeRecyclerView.apply {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // While the user drags, the pending hide is cancelled. On idle or settling, a
                    // new 3000 ms timer replaces the old one, so the panel closes three seconds
                    // after scrolling ends.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        autoHideTask?.takeIf { !it.isDisposed() }?.dispose()
                    } else {
                        autoHideTask?.dispose()
                        autoHideTask = RxTimerHelper.subscribeTimer(
                            3000L
                        ) { hideEpisodeList() }
                    }
                }
            })
        }

        getEpisodeListAdapter().setOnItemClickListener { adapter, view, position ->
            onEpisodeItemClick(this, adapter, view, position)
        }
        // The panel starts hidden with no timer running.
        hideEpisodeList()
    }

    /**
     * 添加选集列表
     */
    fun setData(episodes: ArrayList<EpisodesResponse>?) {
        // Null or empty input leaves the current list and layout untouched.
        if (episodes.isNullOrEmpty()) return

        // 布局模式 2 使用网格排列
        val layoutManager = if (getEpisodeListAdapter().layoutMode == 2) {
            WrapGridLayoutManager(context, 5)
        } else {
            WrapLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        episodeRecyclerView.layoutManager = layoutManager
        episodeRecyclerView.adapter = getEpisodeListAdapter()
        getEpisodeListAdapter().setList(episodes)

        val currentPlayingEpisodeIndex = getEpisodeListAdapter().data.indexOfFirst {
            it.isPlaying
        }

        // Scrolls only when the playing index lies outside the visible range, and posts the scroll
        // so it runs after the new data is laid out. Example: with playing index 12 and rows 0 to
        // 7 visible, a scroll to 12 is posted.
        if (currentPlayingEpisodeIndex !in layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()) {
            episodeRecyclerView.post { scrollToSelected(this, currentPlayingEpisodeIndex) }
        }
    }

    fun refreshEpisodes() {
        // Reverses the adapter's list in place and redraws every row, which flips the episode
        // order.
        getEpisodeListAdapter().data.reverse()
        getEpisodeListAdapter().notifyDataSetChanged()
    }

    fun setEpisodeClickCallback(playListener: EpisodeSelectCallback?) {
        episodeClickCallback = playListener
    }

    fun setCategory(layoutMode: Int) {
        getEpisodeListAdapter().layoutMode = layoutMode
    }

    /**
     * 显示选集菜单
     */
    fun show() {
        showing = true
        visibility = VISIBLE
        autoHideTask = RxTimerHelper.subscribeTimer(
            2700L
        ) { hideEpisodeList() }
    }

    /**
     * 当前是否显示菜单
     */
    fun isShowing(): Boolean {
        return showing
    }

    fun scrollToPlayingEpisode() {
        // Redraws all rows first so the playing marker is current, then scrolls only if that row
        // is off screen. The cast needs the installed manager to be a LinearLayoutManager.
        getEpisodeListAdapter().notifyDataSetChanged()
        val playingEpisodeIndex = getEpisodeListAdapter().data.indexOfFirst {
            it.isPlaying
        }
        val layoutManager = episodeRecyclerView.layoutManager

        if (playingEpisodeIndex < (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() || playingEpisodeIndex > layoutManager.findLastVisibleItemPosition()) {
            episodeRecyclerView.post { scrollToPlaying(this, playingEpisodeIndex) }
        }
    }

    /**
     * 隐藏选集菜单
     */
    fun hideEpisodeList() {
        autoHideTask?.dispose()
        showing = false
        visibility = GONE
    }

    override fun onResume() {}

    override fun onPause() {}

    override fun onStop() {}

    override fun onDestroy() {}

    override fun onRefresh() {}

    override fun onInit(vararg init: Any?): Boolean {
        return false
    }

    override fun onStart() {}

    override fun onPrepared(vararg prepared: Any?) {}

    override fun onRelease() {}

    override fun onReset() {}

    override fun onDismiss(): Boolean {
        // Returns whether the panel was showing before this call and hides it if so; a true result
        // means this call closed the panel.
        return isShowing().also {
            if (isShowing()) {
                autoHideTask?.dispose()
                hideEpisodeList()
            }
        }
    }

    override fun onProgress(vararg params: Any?) {}

    override fun onToggle() {
        if (isShowing()) hideEpisodeList() else show()
    }

    override fun onBackPressed() {
        if (isShowing()) {
            autoHideTask?.dispose()
            hideEpisodeList()
        }
    }

    /**
     * Hides the panel only when the reported flag is true; false does nothing.
     */
    override fun onVisibilityChanged(visibility: Boolean) {
        if (visibility) {
            if (isShowing()) {
                autoHideTask?.dispose()
                hideEpisodeList()
            }
        }
    }

    override fun onHide(vararg params: Any?) {
        if (isShowing()) {
            autoHideTask?.dispose()
            hideEpisodeList()
        }
    }

    override fun onEvent(vararg params: Any?) {}

    override fun onUpdate(vararg params: Any?) {}

    override fun onComplete() {}

    private fun getEpisodeListAdapter(): VideoDetailEpisodeAdapter {
        return episodeListAdapterLazy.value
    }

    companion object {
        @JvmStatic
        private fun hideOnClick(listView: ControlEpisodeListView, it: View) {
            listView.hideEpisodeList()
        }

        @JvmStatic
        private fun onEpisodeItemClick(listView: ControlEpisodeListView, adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // The previous index is the row now marked isPlaying; tapping that same row returns at
            // once.
            val previousEpisodeIndex = listView.getEpisodeListAdapter().data.indexOfFirst {
                it.isPlaying
            }

            if (previousEpisodeIndex == position) return

            // Example: row 2 is playing and row 5 is tapped. Row 2 gets isPlayed true and
            // isPlaying false, and row 5 gets isPlaying true. Only those two rows are redrawn, and
            // the callback receives (2, 5).
            listView.getEpisodeListAdapter().data.forEachIndexed { index, episodesResponse ->
                if (index == previousEpisodeIndex) episodesResponse.isPlayed = true
                episodesResponse.isPlaying = index == position
            }

            listView.getEpisodeListAdapter().notifyItemChanged(previousEpisodeIndex)
            listView.getEpisodeListAdapter().notifyItemChanged(position)
            listView.episodeClickCallback?.onEpisodeSelected(previousEpisodeIndex, position)
            // Hiding is posted, so it runs after this click handler returns.
            listView.post { hideOnPost(listView) }
        }

        @JvmStatic
        private fun scrollToPlaying(listView: ControlEpisodeListView, it: Int) {
            listView.episodeRecyclerView.scrollToPosition(it)
        }

        @JvmStatic
        private fun scrollToSelected(listView: ControlEpisodeListView, it: Int) {
            listView.episodeRecyclerView.scrollToPosition(it)
        }

        @JvmStatic
        private fun hideOnPost(listView: ControlEpisodeListView) {
            listView.hideEpisodeList()
        }
    }
}
