package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.obleza.webplayer.ResourceIds
import com.obleza.webplayer.adapter.EpisodeGroupAdapter
import com.obleza.webplayer.adapter.VideoDetailEpisodeAdapter
import com.obleza.webplayer.network.response.EpisodeGroupResponse
import com.obleza.webplayer.network.response.EpisodesResponse
import com.obleza.webplayer.tools.WrapGridLayoutManager
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import callback.EpisodeSelectCallback
import java.util.ArrayList

/**
 * Full-window dialog anchored at the bottom that lists episodes, optionally split into pages, and
 * reports the chosen episode through EpisodeSelectCallback. Episodes may be supplied before or
 * after onCreate; applyEpisodes runs only once both the views and the data exist.
 */
class VideoEpisodeDialog(context: Context, theme: Int = ResourceIds.DimenIds.episodeDialogTheme) : Dialog(context, theme) {

    // 初始化是否完成
    private var initialized = false

    // 显示模式（2：六列网格分组，3：两列网格分组，其他：横向列表不分组）
    private var displayMode = 2

    // 选集回调
    private var selectedListener: EpisodeSelectCallback? = null

    // UI 引用（onCreate 后赋值）
    private lateinit var btnBack: View
    private lateinit var rccEpisode: RecyclerView
    private lateinit var rccGroup: RecyclerView

    // 懒加载的集合和适配器
    private val episodeList by lazy { ArrayList<EpisodesResponse>() }
    /**
     * Groups built by splitIntoGroups hold subList views of episodeList, so flag changes made
     * through a group's episodes also show up in episodeList.
     */
    private val groupAdapter by lazy { EpisodeGroupAdapter(ArrayList()) }
    private val episodeAdapter by lazy { VideoDetailEpisodeAdapter(ArrayList()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 铺满窗口并靠底显示
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.attributes = window?.attributes?.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            gravity = Gravity.BOTTOM
        }
        // 加载布局
        setContentView(ResourceIds.LayoutResIds.videoEpisodeDialog)
        // 绑定视图
        btnBack = findViewById(ResourceIds.IdIds.btnBack)
        rccEpisode = findViewById(ResourceIds.IdIds.episodeRecycler)
        // The episode recycler gets its layout manager in applyEpisodes, because the column count
        // depends on displayMode.
        rccEpisode.adapter = episodeAdapter
        episodeAdapter.setOnItemClickListener(::onEpisodeClicked)
        rccGroup = findViewById(ResourceIds.IdIds.groupRecycler)
        rccGroup.layoutManager = WrapLinearLayoutManager(context, RecyclerView.HORIZONTAL)
        rccGroup.adapter = groupAdapter
        groupAdapter.setOnItemClickListener(::onGroupClicked)
        btnBack.setOnClickListener(::onBackClicked)
        findViewById<View>(ResourceIds.IdIds.closeArea).setOnClickListener(::onCloseClicked)
        initialized = true
        // With nothing stored yet, layout waits for setEpisodes, which applies the data
        // immediately now that initialized is true.
        if (episodeList.isEmpty()) return
        // 布局初始化完毕，立即应用剧集：不先展示空列表
        applyEpisodes()
    }

    fun setOnEpisodeSelectedListener(listener: EpisodeSelectCallback?) {
        selectedListener = listener
    }

    /**
     * A null list leaves the dialog empty. The elements are copied into episodeList, so later adds
     * or removes on all do not reach the dialog, though the episode objects are shared.
     */
    fun setEpisodes(mode: Int, all: ArrayList<EpisodesResponse>?) {
        displayMode = mode
        episodeList.apply {
            clear()
            all?.let(::addAll)
        }
        // Before onCreate the lateinit views are unset, so the data is only stored and onCreate
        // applies it later.
        if (!initialized) return
        applyEpisodes()
    }

    private fun applyEpisodes() {
        // 设置布局模式
        episodeAdapter.layoutMode = displayMode
        // 每页显示剧集数量
        val pageSize: Int
        // Mode 2 pages 50 episodes in six columns and mode 3 pages 20 in two columns. Any other
        // mode shows one unpaged list.
        when (displayMode) {
            2 -> {
                pageSize = 50
                rccEpisode.layoutManager = WrapGridLayoutManager(context, 6)
            }
            3 -> {
                pageSize = 20
                rccEpisode.layoutManager = WrapGridLayoutManager(context, 2)
            }
            else -> {
                pageSize = 0
                rccEpisode.layoutManager = WrapLinearLayoutManager(context)
            }
        }
        // Without paging, the group bar is hidden and the whole list is shown directly.
        if (pageSize == 0) {
            rccGroup.visibility = View.GONE
            episodeAdapter.setList(episodeList)
            return
        }
        // 分页
        val groups = episodeList.splitIntoGroups(pageSize)
        // For example, 120 episodes in mode 2 give the groups 0–50, 50–100 and 100–120. The page
        // shown is the selected group, which holds the playing episode. If there are several
        // groups and nothing is playing, none is selected and the episode list is set to null.
        groupAdapter.setList(groups)
        // 分组恢复
        val group = groups.firstOrNull { it.isSelected }
        // 显示剧集列表
        episodeAdapter.setList(group?.episodes)
    }

    /**
     * The close area and the back button both just dismiss the dialog, without calling the
     * listener.
     */
    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onBackClicked(view: View) {
        dismiss()
    }

    private fun onGroupClicked(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val curr = groupAdapter.getItem(position)
        // Clicking the group that is already selected does nothing.
        if (curr.isSelected) return
        // 取消原选中分组
        groupAdapter.data.indexOfFirst { it.isSelected }.takeIf { it >= 0 }?.run {
            // Only one group stays selected: the previous one is cleared and refreshed before the
            // clicked one is marked.
            groupAdapter.getItem(this).isSelected = false
            groupAdapter.notifyItemChanged(this)
        }
        curr.isSelected = true
        // The episode list is swapped through rccGroup.post, so the swap runs from the main-thread
        // queue after this handler and both item refreshes have returned.
        groupAdapter.notifyItemChanged(position)
        // 显示分组
        rccGroup.post { showGroupEpisodes(curr) }
    }

    private fun showGroupEpisodes(group: EpisodeGroupResponse) {
        episodeAdapter.setList(group.episodes)
    }

    private fun onEpisodeClicked(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val curr = episodeAdapter.getItem(position)
        // position is the row within the shown page, and clicking the episode that is already
        // playing is ignored.
        if (curr.isPlaying) return
        // 播放
        val currGroup = if (displayMode == 2 || displayMode == 3) groupAdapter.data.first { it.isSelected } else EpisodeGroupResponse().apply { start = 0; end = episodeList.size }
        // In grouped modes currGroup is the selected group, and one must be selected because first
        // throws otherwise. In other modes it is a temporary group spanning the whole list, so
        // start is 0. oldIdx is an absolute index into episodeList and is -1 when nothing is
        // playing.
        val oldIdx = episodeList.indexOfFirst { it.isPlaying }
        if (oldIdx >= 0) {
            // 移除播放
            episodeList.getOrNull(oldIdx)?.run {
                this.isPlaying = false
                this.isPlayed = true
            }
            // The old row is refreshed only if it is on the visible page. For example, on page
            // 50–100 with episode 73 playing, row 23 is refreshed.
            if (oldIdx >= currGroup.start && oldIdx < currGroup.end) {
                // 旧播放位置在当前分组内时刷新界面
                episodeAdapter.notifyItemChanged(oldIdx - currGroup.start)
            }
        }
        // 加入播放
        curr.isPlaying = true
        curr.isPlayed = false
        episodeAdapter.notifyItemChanged(position)
        // 回调
        val newIdx = currGroup.start + position
        // newIdx turns the row into an absolute index, so row 3 on page 50–100 reports 53. The
        // listener gets oldIdx (-1 if none) and newIdx, then the dialog closes.
        selectedListener?.onEpisodeSelected(oldIdx, newIdx)
        dismiss()
    }

    /**
     * position is an absolute index into episodeList. The episode that was playing is marked
     * played, and the playing mark moves to position.
     */
    fun updatePlaying(position: Int) {
        // 仅分组模式（模式二、三）下需要右侧集合二次显示
        if (displayMode != 2 && displayMode != 3) {
            // 非分组模式：直接刷新数据
            episodeList.forEachIndexed { index, episode ->
                if (episode.isPlaying) episode.isPlayed = true
                // In list mode every episode's flags are rewritten, then the whole adapter is
                // refreshed.
                episode.isPlaying = index == position
            }
            episodeAdapter.notifyDataSetChanged()
            return
        }
        // 当前分组索引（选择）
        val newGroupIdx = groupAdapter.data.indexOfFirst { it.start - 1 <= position && position < it.end }
        // 当前分组索引（显示）
        val oldGroupIdx = groupAdapter.data.indexOfFirst { it.isSelected }
        // newGroupIdx is the first group whose range accepts position. Because groups are
        // contiguous, position 49 stays in 0–50 and position 50 falls through to 50–100.
        // oldGroupIdx is the group on display, or -1 if none.
        if (newGroupIdx == oldGroupIdx) {
            // 同一分组内，刷新数据变更
            groupAdapter.getItem(oldGroupIdx).also { group ->
                val groupPlaying = position - group.start
                // Only the shown group's episodes are touched, with position minus group.start as
                // the row, so position 73 in 50–100 becomes row 23.
                group.episodes?.forEachIndexed { index, episode ->
                    if (episode.isPlaying) {
                        // 移除播放
                        episode.isPlayed = true
                    }
                    episode.isPlaying = index == groupPlaying
                }
            }
            episodeAdapter.notifyDataSetChanged()
        } else {
            // 跨组，刷新组及右侧数据变更
            // 移除播放
            groupAdapter.data.getOrNull(oldGroupIdx)?.also { oldGroup ->
                // 移除选择
                oldGroup.isSelected = false
                // Leaving a group clears its selection and turns its playing episode into played.
                // getOrNull skips this when no group was selected.
                oldGroup.episodes?.forEach {
                    if (it.isPlaying) {
                        // 移除播放
                        it.isPlayed = true
                    }
                    it.isPlaying = false
                }
            }?.also {
                // 刷新分组
                groupAdapter.notifyItemChanged(oldGroupIdx)
            }

            // 加入播放
            groupAdapter.getItem(newGroupIdx).also { newGroup ->
                newGroup.isSelected = true
                groupAdapter.notifyItemChanged(newGroupIdx)
                // The new group is selected and its row position minus start is marked playing.
                // Its episodes then replace the shown list.
                val groupPlaying = position - newGroup.start
                newGroup.episodes?.get(groupPlaying)?.isPlaying = true
            }.also { newGroup ->
                // 刷新数据
                episodeAdapter.setList(newGroup.episodes)
            }
        }
    }

    private fun List<EpisodesResponse>.splitIntoGroups(size: Int): ArrayList<EpisodeGroupResponse> {
        val result = arrayListOf<EpisodeGroupResponse>()
        // Empty input or a non-positive size yields no groups.
        if (isNullOrEmpty() || size <= 0) return result
        val oldGroupIdx = indexOfFirst { it.isPlaying }
        // groups is the page count rounded up, so 120 episodes with size 50 give 3.
        val groups = if (this.size % size == 0) this.size / size else this.size / size + 1
        val groupSize = size
        // A list that fits in one page becomes a single group, selected whether or not anything is
        // playing.
        if (this.size <= groupSize) {
            // 小于组大小
            result.add(EpisodeGroupResponse().apply {
                start = 0
                end = this@splitIntoGroups.size
                episodes = this@splitIntoGroups
                isSelected = true
            })
            return result
        }
        for (i in 0 until groups) {
            EpisodeGroupResponse().also { group ->
                val start: Int
                val end: Int
                // Every group but the last spans exactly groupSize, and the last takes the
                // remainder, e.g. 100–120.
                if (i < groups - 1) {
                    // 获取正常的子集
                    start = i * groupSize
                    end = (i + 1) * groupSize
                } else {
                    // 获取最后多出来的部分
                    start = i * groupSize
                    end = this@splitIntoGroups.size
                }
                group.episodes = this.subList(start, end)
                // A group is selected only if it contains the playing index held in oldGroupIdx.
                // At most one group is selected, and none when nothing is playing.
                group.isSelected = start <= oldGroupIdx && oldGroupIdx < end
                group.start = start
                group.end = end
            }.also(result::add)
        }
        return result
    }
}
