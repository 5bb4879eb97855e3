/*
 * Shows play sources in a bottom-anchored full-screen list, where the selection lives on each
 * item's isSelected flag rather than in the dialog. updateSources caches the list and, once
 * onCreate has set isViewInitialized, pushes it to the adapter and scrolls to the selected item;
 * onCreate applies any list cached earlier. A tap moves the isSelected flag from the old item to
 * the tapped one, refreshes both rows, notifies OnSourceClickListener and then dismisses through a
 * posted call. Tapping the close text or the background view also dismisses.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.R
import com.obleza.webplayer.adapter.DialogSourceListAdapter
import com.obleza.webplayer.network.response.PlayInfoResponse
import com.obleza.webplayer.tools.WrapLinearLayoutManager

class VideoSourceDialog(context: Context, themeResId: Int = R.style.BottomSheetDialog) : Dialog(context, themeResId) {
    private lateinit var sourceRecycler: RecyclerView
    private var listener: OnSourceClickListener? = null
    private var sourceList: ArrayList<PlayInfoResponse>? = null

    // 标记弹窗是否已经 onCreate 完成
    private var isViewInitialized = false

    /**
     * 更新数据源一般接口从外部传入播放源列表
     * 数据可能比 onCreate 更早到达，所以先存起来
     */
    fun updateSources(list: ArrayList<PlayInfoResponse>?) {
        // Stored even before onCreate so the list is not lost, since the later onCreate replays
        // it.
        sourceList = list
        // 如果 View 已经准备好，直接刷新列表并滚动
        if (isViewInitialized) {
            // 找到选中项的位置
            val index = sourceList?.indexOfFirst { it.isSelected } ?: 0
            // 1. 刷新 Adapter 数据
            adapter.setList(sourceList)
            // Posted so the scroll runs after setList. For example, if the third item is the one
            // flagged isSelected, index is 2.
            sourceRecycler.post {
                sourceRecycler.scrollToPosition(index)
            }
        }
    }

    /**
     * 播放源点击回调接口
     */
    interface OnSourceClickListener {
        fun onSourceClick(item: PlayInfoResponse)
    }

    private val adapter by lazy { DialogSourceListAdapter(ArrayList()) }

    /**
     * Redraws every row from the adapter's current data without replacing that data.
     */
    fun refreshList() {
        adapter.notifyDataSetChanged()
    }

    fun setOnSourceClickListener(listener: OnSourceClickListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tv_source_list)

        findViewById<TextView>(R.id.tv_dialog_tv_source_list_close).setOnClickListener { dismiss() }
        // Tapping this background view closes the dialog just like the close text.
        findViewById<View>(R.id.v_dialog_tv_source_list_bg).setOnClickListener { dismiss() }

        sourceRecycler = findViewById(R.id.rv_dialog_tv_source_list)

        // 1. 设置布局管理器
        // VERTICAL 表示垂直滚动
        sourceRecycler.layoutManager = WrapLinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // 设置适配器
        sourceRecycler.adapter = adapter

        // 设置点击事件
        adapter.setOnItemClickListener { _, _, position ->
            var oldSelectedIndex = -1
            // 缓存所有项的列表，避免重复调用 getter
            val data = adapter.data

            // 遍历列表，找到旧的选中项
            for (i in data.indices) {
                // Only the first flagged item is found, and oldSelectedIndex stays -1 when no item
                // is flagged.
                if (data[i].isSelected) {
                    oldSelectedIndex = i
                    break
                }
            }

            // 获取新选中的项
            val newItem = adapter.getItemOrNull(position) ?: return@setOnItemClickListener

            // 取消旧选中并刷新
            if (oldSelectedIndex != -1) data[oldSelectedIndex].isSelected = false
            // The old row is cleared and redrawn first. If the tapped row is the old one, it is
            // cleared here and set again below, so it ends up selected.
            if (oldSelectedIndex != -1) adapter.notifyItemChanged(oldSelectedIndex)

            // 设置新选中并刷新
            newItem.isSelected = true
            adapter.notifyItemChanged(position)

            // The listener is called even when the tapped source was already selected.
            listener?.onSourceClick(newItem)
            // 2. 在列表刷新后关闭弹窗
            sourceRecycler.post {
                // Posted so the dismiss runs after the queued row updates rather than in the
                // middle of the click.
                dismiss()
            }
        }

        // 3. 标记初始化完成
        isViewInitialized = true

        // 4. 【关键】处理初始化时已经有的缓存数据 (比如弹窗打开得慢，数据早就来了)
        if (sourceList != null && sourceList!!.isNotEmpty()) {
            // Unlike updateSources, a null or empty cached list leaves the adapter untouched here.
            adapter.setList(sourceList)
            sourceRecycler.post {
                sourceRecycler.scrollToPosition(
                    (sourceList?.indexOfFirst { it.isSelected }) ?: 0
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Redone on each start so the window fills the screen anchored to the bottom, with no
        // padding and a transparent background.
        window?.decorView?.setPadding(0, 0, 0, 0)
        val lp = window?.attributes
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.gravity = Gravity.BOTTOM
        window?.attributes = lp
        window?.setBackgroundDrawableResource(android.R.color.transparent) // 确保背景透明
    }
}
