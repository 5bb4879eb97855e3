/*
 * Presents a full-screen, transparent list of play sources, tracks the selected source id, and
 * reports a newly picked source through OnSourceSelectedListener before closing. Data may arrive
 * through updateSources before onCreate runs, so it is cached in sourceList and selectedId and
 * applied once the view exists. isViewInitialized tells the two paths apart. Each path replaces
 * the adapter's list and posts a scroll to the selected entry.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.R
import com.obleza.webplayer.adapter.DialogSourceListAdapter
import com.obleza.webplayer.network.response.PlayInfoResponse
import com.obleza.webplayer.tools.WrapLinearLayoutManager

class VideoFullScreenSourceDialog(
    context: Context, themeResId: Int = R.style.FullscreenDialogTransparent
) : Dialog(context, themeResId) {
    
    private lateinit var sourceRecycler: RecyclerView
    private var selectedId: Int = 0
    private var listener: OnSourceSelectedListener? = null
    private var sourceList: ArrayList<PlayInfoResponse>? = null

    private var groupId: Long = 0L
    private var needsScroll = true // 控制是否需要滚动
    private var isViewInitialized = false // 标记 View 是否已初始化

    /**
     * Does nothing when newGroupId equals the stored groupId. Otherwise it caches the selection
     * and list, and if the view is built it also refreshes the adapter and scrolls.
     */
    fun updateSources(newGroupId: Long, newSelectedId: Int, list: ArrayList<PlayInfoResponse>?) {
        // 只有当组别不同时，才标记需要滚动
        needsScroll = groupId != newGroupId
        if (!needsScroll) return

        selectedId = newSelectedId
        sourceList = list

        // Before onCreate, the cached values are replayed by onCreate instead.
        if (!isViewInitialized) return // 如果 View 还没准备好，只保存数据

        // 查找选中项的位置
        val targetIndex = list?.indexOfFirst { it.id == newSelectedId } ?: 0

        // 立即更新数据
        adapter.setList(list)

        // 滚动逻辑
        sourceRecycler.post {
            // Posted so the scroll runs after the RecyclerView has taken the new list. For ids [3,
            // 7, 9] and selected id 7, targetIndex is 1, and it falls back to 0 only when list is
            // null.
            sourceRecycler.scrollToPosition(targetIndex)
        }
    }

    fun setOnSourceSelectedListener(listener: OnSourceSelectedListener?) {
        this.listener = listener
    }

    /**
     * 定义选中回调接口
     */
    interface OnSourceSelectedListener {
        fun onSourceSelected(source: PlayInfoResponse)
    }

    /**
     * 获取适配器实例
     */
    private val adapter by lazy { DialogSourceListAdapter(ArrayList<PlayInfoResponse>()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tv_full_source_list)

        findViewById<android.widget.TextView>(R.id.tv_dialog_tv_full_source_list_close)
            .setOnClickListener { dismiss() }

        sourceRecycler = findViewById(R.id.rv_dialog_tv_full_source_list)
        sourceRecycler.layoutManager = WrapLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        sourceRecycler.adapter = adapter

        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // Tapping the already-selected source does nothing and leaves the dialog open. A
            // different source updates selectedId, notifies the listener, then dismisses.
            if (item.id != selectedId) {
                selectedId = item.id
                listener?.onSourceSelected(item)
                dismiss()
            }
        }

        // --- 初始化完成标记 ---
        isViewInitialized = true

        // 初始化时，如果有数据缓存，也需要根据 needsScroll 决定滚动
        if (needsScroll) {
            // Replays data cached by an updateSources call made before onCreate. sourceList may
            // still be null here, in which case index is 0 and setList receives null.
            val index = sourceList?.indexOfFirst { it.id == selectedId } ?: 0
            adapter.setList(sourceList)
            sourceRecycler.post {
                sourceRecycler.scrollToPosition(index)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Sizing is redone on every start so the window fills the screen from the top, with no
        // padding or background.
        window?.decorView?.setPadding(0, 0, 0, 0)
        val lp = window?.attributes
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.gravity = Gravity.TOP
        window?.attributes = lp
        window?.setBackgroundDrawableResource(android.R.color.transparent) // 确保背景透明
    }
}
