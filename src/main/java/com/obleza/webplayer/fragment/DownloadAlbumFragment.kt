/*
 * Shows finished downloads grouped into albums, one row per videoId, and keeps that list in step
 * with the download engine. getAlbumList fills the adapter once through the DownloadAlbums view
 * model when onResume finds it empty; after that, EventBus DownloadEntity events with status 7 or
 * 8 add or remove single episodes in place. Row taps open DownloadEpisodeActivity, or toggle row
 * selection when edit mode is on. The isSelected flags on the adapter's items are the only
 * selection state: bindEvent, switchEditStatus and switchBottomLayoutUI all read and write them.
 * initView must run before bindEvent or any event handler, because they use the lateinit views.
 */
package com.obleza.webplayer.fragment

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.tools.AnalyticsHelper
import app.tools.AppHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity
import com.obleza.webplayer.DownloadEpisodeActivity
import com.obleza.webplayer.ResourceIds.ColorIds
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.ResourceIds.StyleIds
import com.obleza.webplayer.adapter.DownloadFinishedAdapter
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.network.response.AlbumListItemResponse
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.LoadingView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import viewmodel.DownloadAlbums

class DownloadAlbumFragment : BaseFragment() {

    /**
     * Shared by every handler below; its data list of AlbumListItemResponse rows is the source of
     * truth for both the album list and the selection.
     */
    private val finishAdapter: DownloadFinishedAdapter by lazy {
        DownloadFinishedAdapter(arrayListOf())
    }

    private val viewModel: DownloadAlbums by lazy {
        getViewModel(DownloadAlbums::class.java)
    }
    /**
     * Assigned only in initView, so touching any of these views before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layoutEdit: View
    private lateinit var btnDelete: View
    private lateinit var tvDelete: TextView
    private lateinit var btnSelectAll: View
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var tvSelectAll: TextView
    private lateinit var tvDownloadCount: TextView
    private lateinit var ivSelect: ImageView
    private lateinit var loadingView: LoadingView
    private lateinit var recyclerView: RecyclerView

    override fun bindEvent() {
        super.bindEvent()
        finishAdapter.setOnItemClickListener { _, _, position ->
            val item = finishAdapter.getItem(position)    // 点击的下载信息
            // In edit mode a tap flips this row's flag and redraws just that row, then refreshes
            // the bottom bar so its count matches.
            if (finishAdapter.editMode) {
                item.isSelected = !item.isSelected
                finishAdapter.notifyItemChanged(position)

                switchBottomLayoutUI()
            } else {
                val intent = Intent(requireContext(), DownloadEpisodeActivity::class.java)
                intent.putExtra("videoId", item.videoId)
                intent.putExtra("videoName", item.name)
                requireContext().startActivity(intent)
            }
        }
        btnSelectAll.setOnClickListener {
            val selectedCount = finishAdapter.data.count { it.isSelected }

            // Compares against itemCount, so the button works as a toggle: with 3 rows all
            // selected, every flag becomes false; with 2 of 3 selected, all become true.
            val selectedAll = selectedCount >= finishAdapter.itemCount
            for (data in finishAdapter.data) {
                data.isSelected = !selectedAll
            }
            // Passing the adapter's own list back redraws all rows after the flags changed in
            // place.
            finishAdapter.setList(finishAdapter.data)

            switchBottomLayoutUI()
        }
    }

    override fun init(bundle: Bundle?) {
        super.init(bundle)
        // EventBus throws if the same subscriber is registered twice, so the check lets init run
        // again safely.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        layoutEdit = rootView.findViewById(IdIds.layoutEdit)
        btnDelete = rootView.findViewById(IdIds.btnDelete)
        tvDelete = rootView.findViewById(IdIds.tvDelete)
        btnSelectAll = rootView.findViewById(IdIds.btnSelectAll)
        refreshLayout = rootView.findViewById(IdIds.refreshLayout)
        tvSelectAll = rootView.findViewById(IdIds.tvSelectAll)
        tvDownloadCount = rootView.findViewById(IdIds.tvDownloadCount)
        ivSelect = rootView.findViewById(IdIds.ivSelect)
        loadingView = rootView.findViewById(IdIds.loadingView)
        recyclerView = rootView.findViewById(IdIds.recyclerView)
        // 关闭更新动画
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = WrapLinearLayoutManager(requireContext())
        recyclerView.adapter = finishAdapter

        // Rows come only from getAlbumList and download events, so pull-to-refresh and load-more
        // are disabled.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setEnableLoadMore(false)
    }

    override fun layoutView(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(LayoutResIds.fragmentDownloadAlbum, group, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops events from reaching a destroyed fragment and its views.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Delivered on the main thread, so adapter and view changes below happen on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEntity) {
        // Events that arrive while isFragmentNotActive reports true are dropped. The rows are then
        // rebuilt by onResume only if the list is empty.
        if (isFragmentNotActive()) return
        if (event.status == 7) {
            var insertPosition = -1
            // Finds the first album whose videoId equals the event's. Rows with a null videoId
            // never match, because equals is reached through a safe call.
            for ((index, item) in finishAdapter.data.withIndex()) {
                if (item.videoId?.equals(event.videoId) == true) {
                    insertPosition = index
                    break
                }
            }
            // No matching row: a new album is built from the event's metadata, holding this one
            // episode, and is appended to the end of the list.
            if (insertPosition < 0) {
                //如果没有专辑就要新建一个
                val responseEntity = AlbumListItemResponse()
                responseEntity.videoId = event.videoId
                responseEntity.name = event.videoName
                responseEntity.picPath = event.coverFilePath
                responseEntity.picUrl = event.coverUrl
                responseEntity.videoId = event.videoId
                // albumTotalLength starts from the default of a new response object, so the first
                // episode's fileSize becomes its total.
                responseEntity.albumTotalLength += event.fileSize
                responseEntity.albumCount = 1

                responseEntity.albums = arrayListOf()
                responseEntity.albums?.add(event)

                finishAdapter.addData(responseEntity)

                setDownloadCountText()
                loadingView.hideLoadingView()

            } else {
                val responseEntity = finishAdapter.getItem(insertPosition)
                responseEntity.albums?.add(event)

                responseEntity.albumTotalLength += event.fileSize
                // The count is taken from the list size, not incremented. If albums is null, add
                // is skipped and the count becomes 0.
                responseEntity.albumCount = responseEntity.albums?.size ?: 0

                finishAdapter.notifyItemChanged(insertPosition)
                setDownloadCountText()
            }
        } else if (event.status == 8) {
            // Status 8 removes an episode. Events for albums that are not on screen are ignored.
            var insertPosition = -1
            for ((index, item) in finishAdapter.data.withIndex()) {
                if (item.videoId?.equals(event.videoId) == true) {
                    insertPosition = index
                    break
                }
            }
            if (insertPosition < 0) {
                return
            }
            val responseEntity = finishAdapter.getItem(insertPosition)
            // Matches on url, so only the first episode with the same url is removed and
            // subtracted from albumTotalLength.
            val deleteItem = responseEntity.albums?.find {
                it.url == event.url
            }
            deleteItem?.let { item ->
                responseEntity.albums?.remove(item)
                responseEntity.albumTotalLength -= item.fileSize
            }
            responseEntity.albumCount = responseEntity.albums?.size ?: 0

            // An album left with no episodes, including one whose albums list is null, is removed
            // as a row instead of redrawn.
            if (responseEntity.albumCount <= 0) {
                finishAdapter.removeAt(insertPosition)
            } else {
                finishAdapter.notifyItemChanged(insertPosition)
            }

            setDownloadCountText()
        }
    }

    override fun onResume() {
        super.onResume()
        // Loads only when nothing is shown and no load is running, so returning to the page does
        // not start a second request or wipe event-added rows.
        if (finishAdapter.data.isEmpty()) {
            if (!loadingView.isLoading()) {
                loadingView.showLoading()
                getAlbumList()
            }
        }
    }

    /**
     * Returns false and leaves editMode unchanged when there are no rows, so a caller can tell
     * that edit mode was refused.
     */
    override fun switchEditStatus(editing: Boolean): Boolean {
        super.switchEditStatus(editing)

        val count = finishAdapter.itemCount
        if (count <= 0) {
            return false
        }
        finishAdapter.editMode = editing

        // Every switch, into or out of edit mode, clears all selections so that a new session
        // starts with nothing selected.
        finishAdapter.data.let {
            for (item in it) {
                item.isSelected = false
            }
        }
        finishAdapter.setList(finishAdapter.data)

        // The bottom bar is only shown while editing. Its labels are refreshed by
        // switchBottomLayoutUI on later taps.
        layoutEdit.visibility = if (editing) View.VISIBLE else View.GONE
        return true
    }

    private fun getAlbumList() {
        // The callback gets the total directory size, the album list and a report builder. It
        // appends the outcome and sends it to analytics.
        viewModel.getFinishAlbum { dirSize, list, reportBuilder ->
            loadingView.hideLoadingView()
            setDownloadCountText()
            reportBuilder.append(", 回调到页面")
            reportBuilder.append(", 查到的专辑个数:${list.size}, 总下载大小:$dirSize")
            // An empty list with a positive dirSize means files exist but no albums were found, so
            // the report ends with the failure suffix.
            if (list.isEmpty()) {
                if (dirSize <= 0) {
                    reportBuilder.append(", 正确。")
                } else {
                    reportBuilder.append(", 失败。")
                }
                AnalyticsHelper.logEventWithKey("VideoDownloadEvent",
                    "album_download",
                    reportBuilder.toString()
                )
                // The count text is cleared here, but setDownloadCountText above runs its own
                // query and may write the text again when its callback fires.
                tvDownloadCount.text = ""
                finishAdapter.setList(mutableListOf())
                loadingView.showMessage("您尚未有下载完成的内容~")
            } else {
                reportBuilder.append(", 正确。")
                AnalyticsHelper.logEventWithKey("VideoDownloadEvent",
                    "album_download",
                    reportBuilder.toString()
                )
                finishAdapter.setList(list)
            }
        }
    }

    private fun setDownloadCountText() {
        // The count is the number of tasks returned by WBDownloadUtils.queryTasks, not the number
        // of albums shown.
        WBDownloadUtils.queryTasks {
            val countStr = it.size.toString()
            val spannableString = SpannableString("共缓存 ${countStr} 个视频")
            // The span starts at 4, the length of the prefix with its trailing space, so only the
            // number is coloured: for 12 tasks it covers characters 4 to 6.
            spannableString.setSpan(ForegroundColorSpan(AppHelper.getColor(ColorIds.highlight)),
                4, countStr.length + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            tvDownloadCount.text = spannableString
        }
    }

    private fun switchBottomLayoutUI() {
        // Three cases are set by the selection count. With 5 rows: 0 shows the disabled delete
        // label, 1 to 4 show the highlighted label with the count, and 5 switches the select-all
        // text to cancel.
        val selectedCount = finishAdapter.data.count { it.isSelected }
        when {
            selectedCount <= 0 -> {
                tvSelectAll.text = getString(StyleIds.selectAll)
                ivSelect.setBackgroundResource(StringIds.unselectedIcon)
                tvDelete.setTextColor(AppHelper.getColor(ColorIds.disabled))
                tvDelete.text = String.format(AppHelper.getStringResource(StyleIds.delete))
            }
            // Here at least one row, but not all of them, is selected, so the delete label shows
            // the count but select-all still offers to select everything.
            selectedCount <= finishAdapter.data.size - 1 -> {
                tvSelectAll.text = getString(StyleIds.selectAll)
                ivSelect.setBackgroundResource(StringIds.unselectedIcon)
                tvDelete.setTextColor(AppHelper.getColor(ColorIds.highlight))
                tvDelete.text = String.format(AppHelper.getStringResource(StyleIds.deleteCount),
                    selectedCount
                )
            }
            else -> {
                // The else case covers every row being selected, so select-all now offers to clear
                // the selection.
                tvSelectAll.text = getString(StyleIds.cancelSelectAll)
                ivSelect.setBackgroundResource(StringIds.selectedIcon)
                tvDelete.setTextColor(AppHelper.getColor(ColorIds.highlight))
                tvDelete.text = String.format(AppHelper.getStringResource(StyleIds.deleteCount),
                    selectedCount
                )
            }
        }
    }
}
