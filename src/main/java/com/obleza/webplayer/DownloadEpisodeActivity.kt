/*
 * Shows the downloaded episodes of the video named by the "videoId" extra and lets the user play,
 * select and delete them. The list is loaded once through DownloadAlbums and then kept current by
 * EventBus subscribers, which add or remove entities with a matching videoId and update watch
 * times by url. Edit mode lives in the adapter's editMode flag. Item taps, select-all and
 * setEditMode change each entity's isSelected flag and then call updateEditState to redraw the
 * bottom bar. Deletes go through WBDownloadUtils, and an emptied list falls back to
 * showEmptyState.
 */
package com.obleza.webplayer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.RecyclerView
import app.tools.AppHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity
import com.obleza.webplayer.adapter.DownloadEpisodeAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.event.WatchEvent
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.HeaderView
import com.obleza.webplayer.widget.LoadingView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import viewmodel.DownloadAlbums

class DownloadEpisodeActivity : BaseActivity() {

    private lateinit var headerView: HeaderView
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingView: LoadingView
    private lateinit var layoutEdit: View
    private lateinit var btnSelectAll: View
    private lateinit var btnDelete: View
    private lateinit var tvSelectAll: TextView
    private lateinit var tvDelete: TextView
    private lateinit var ivSelect: ImageView

    /**
     * Starts empty. Its data list is the only source for selection counts, url lookups and the
     * empty check.
     */
    private val adapter: DownloadEpisodeAdapter by lazy { DownloadEpisodeAdapter(arrayListOf()) }
    private val viewModel: DownloadAlbums by lazy { getViewModel(DownloadAlbums::class.java) }

    /**
     * Stays 0 if the extra is missing, and then only events whose entity also has videoId 0 pass
     * the filter in onDownloadEvent.
     */
    private var videoId = 0L

    override fun getLayoutId(): Int {
        return ResourceIds.LayoutResIds.activity_download_episode
    }

    /**
     * Uses headerView and loadingView, so initViews must already have assigned them or the
     * lateinit access throws. The loading view stays up until the load callback or a first
     * status-7 event hides it.
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        videoId = intent?.getLongExtra("videoId", 0L) ?: 0L
        val title = intent?.getStringExtra("videoName") ?: ""
        headerView.setTitle(title)
        loadingView.showLoadingView()
        loadDownloadingList()
    }

    override fun initViews() {
        super.initViews()
        headerView = findViewById(ResourceIds.IdIds.header_view)
        refreshLayout = findViewById(ResourceIds.IdIds.refresh_layout)
        layoutEdit = findViewById(ResourceIds.IdIds.layout_edit)
        btnSelectAll =  findViewById(ResourceIds.IdIds.btn_select_all)
        btnDelete =  findViewById(ResourceIds.IdIds.btn_delete)
        tvSelectAll = findViewById(ResourceIds.IdIds.tv_select_all)
        tvDelete = findViewById(ResourceIds.IdIds.tv_delete)
        ivSelect = findViewById(ResourceIds.IdIds.iv_select)
        loadingView = findViewById(ResourceIds.IdIds.loading_view)
        recyclerView = findViewById(ResourceIds.IdIds.recycler_view)

        // Pull-to-refresh and load-more are both off, so the list changes only through the load
        // callback, the event subscribers and the edit actions.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setEnableLoadMore(false)
        // With no item animator, notifyItemChanged and setList redraw rows without change
        // animations.
        recyclerView.itemAnimator = null

        recyclerView.layoutManager = WrapLinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun initListeners() {
        super.initListeners()

        headerView.setOnEditClickListener { onEditClick(it) }
        adapter.setOnItemClickListener { adapter, view, position -> onItemClick(adapter, view, position) }
        adapter.setOnItemLongClickListener { adapter, view, position -> onItemLongClick(adapter, view, position) }
        btnSelectAll.setOnClickListener { onSelectAllClick(it) }
        btnDelete.setOnClickListener { onDeleteClick(it) }

        // Back first leaves edit mode, which also clears selections; only a back press outside
        // edit mode closes the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (adapter.editMode) {
                    setEditMode(false)
                    return
                }
                finish()
            }
        })
    }

    private fun onEditClick(view: View) {
        setEditMode(!adapter.editMode)
    }

    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

        // In edit mode a tap only toggles selection and refreshes the bar; it never starts
        // playback.
        val item = this.adapter.getItem(position)
        if (this.adapter.editMode) {
            item.isSelected = !item.isSelected
            this.adapter.notifyItemChanged(position)
            updateEditState()
            return
        }

        // Skits open DownloadSkitsPlayActivity; everything else opens DownloadPlayerActivity.
        if (item.skitsStatus == 1) {
            val intent = Intent(this, DownloadSkitsPlayActivity::class.java)
            intent.putExtra("videoDownload", item)
            startActivity(intent)
        } else {
            val intent = Intent(this, DownloadPlayerActivity::class.java)
            intent.putExtra("videoDownload", item)
            startActivity(intent)
        }
    }

    private fun onItemLongClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ): Boolean {
        val item = this.adapter.getItem(position)
        showConfirmDialog(
            getString(ResourceIds.StyleIds.delete_dialog_title),
            getString(ResourceIds.StyleIds.confirm),
            { onDeleteItemConfirmed(item, it) },
            getString(ResourceIds.StyleIds.cancel)
        )
        return true
    }

    /**
     * The adapter is not touched here. The row leaves the list only when onDownloadEvent receives
     * a status-8 entity with the same url.
     */
    private fun onDeleteItemConfirmed(item: DownloadEntity, view: View) {
        WBDownloadUtils.removeByUrl(item.url)
    }

    // Selects every item, or clears the selection when all are already selected.
    private fun onSelectAllClick(view: View) {
        // With 4 rows all selected, selectAll is true and every flag is cleared. With 2 of 4
        // selected, it is false and every flag is set.
        val selectCount = adapter.data.count { it.isSelected }
        val selectAll = selectCount >= adapter.itemCount
        adapter.data.forEach { it.isSelected = !selectAll }
        adapter.setList(this.adapter.data)
        updateEditState()
    }

    private fun onDeleteClick(view: View) {
        // The selection is captured at tap time, and the confirm callback deletes exactly this
        // list.
        val deleteList: List<DownloadEntity> = adapter.data.filter { it.isSelected }
        if (deleteList.isEmpty()) return

        showConfirmDialog(
            getString(ResourceIds.StyleIds.delete_dialog_title),
            getString(ResourceIds.StyleIds.confirm),
            { deleteSelected(deleteList, it) },
            getString(ResourceIds.StyleIds.cancel)
        )
    }

    private fun deleteSelected(deleteList: List<DownloadEntity>, view: View) {
        showLoadingDialog()
        // The loading dialog blocks the screen until deleteTasks calls back.
        WBDownloadUtils.deleteTasks(deleteList) {
            onDeleteSuccess()
        }
    }

    /**
     * Only the delete label and its colour are reset here. Edit mode and the isSelected flags are
     * left as they are, and rows go away through status-8 events.
     */
    private fun onDeleteSuccess() {
        dismissLoadingDialog()
        tvDelete.setTextColor(AppHelper.getColor(ResourceIds.ColorIds.text_disabled))
        tvDelete.text = AppHelper.getStringResource(ResourceIds.StyleIds.delete)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(entity: DownloadEntity) {
        // Events can arrive after the screen is finishing, and this guard drops them before any
        // view is touched.
        if (isActivityGone()) {
            return
        }
        if (this@DownloadEpisodeActivity.videoId != entity.videoId) return
        // Any other status is ignored. Status 7 appends without checking for an existing url, so a
        // repeated event adds a duplicate row. Status 8 removes the first row with that url and
        // returns quietly if there is none.
        when (entity.status) {
            7 -> {
                this.adapter.addData(entity)
                loadingView.hideLoadingView()
            }

            8 -> {
                val item = this.adapter.data.firstOrNull { it.url == entity.url } ?: return
                this.adapter.remove(item)
                if (adapter.data.isEmpty()) {
                    // The empty state is posted rather than run inline, so it runs after remove
                    // has finished updating the adapter.
                    showEmptyStateDelayed()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadVideoWatchedEvent(watchEvent: WatchEvent) {
        if (isActivityGone()) {
            return
        }
        // Rows are matched by url alone, with no videoId check, and only the first match gets the
        // new watch time.
        val watchItemPosition = adapter.data.indexOfFirst { it.url == watchEvent.url }
        if (watchItemPosition < 0) {
            return
        }
        val item = adapter.getItem(watchItemPosition)
        item.watchTime = watchEvent.watchTime
        adapter.notifyItemChanged(watchItemPosition)
    }


    private fun setEditMode(editMode: Boolean) {
        // An empty list can never enter edit mode. The call shows the empty state instead, which
        // also forces editMode to false.
        if (adapter.data.isEmpty()) {
            showEmptyStateDelayed()
            return
        }

        adapter.editMode = editMode
        // Selections are cleared both when entering and when leaving edit mode, so no stale
        // selection carries over.
        adapter.data.forEach { it.isSelected = false }

        adapter.setList(adapter.data)

        // The header menu shows "cancel" while editing and "edit" otherwise, which matches the
        // toggle in onEditClick.
        headerView.setMenuText(if (adapter.editMode) getString(ResourceIds.StyleIds.cancel) else getString(ResourceIds.StyleIds.edit))
        updateEditState()
    }

    private fun loadDownloadingList() {
        // The callback gets the album list. Both outcomes hide the loading view, and an empty
        // result shows the empty-state message instead.
        viewModel.getAlbumByVideoId(videoId) {
            loadingView.hideLoadingView()
            if (it.isNotEmpty()) {
                adapter.setList(it)
            } else {
                showEmptyStateDelayed()
            }
        }
    }

    private fun showEmptyStateDelayed() {
        // Posting to headerView's queue defers the reset until after the current call stack,
        // including any adapter change in progress, has returned.
        headerView.post { showEmptyState() }
    }

    private fun showEmptyState() {
        // Clears edit mode and the rows, then puts the header, bottom bar and delete label back to
        // their idle texts before showing the loading view's message.
        adapter.editMode = false
        adapter.setList(arrayListOf())
        headerView.setMenuText(getString(ResourceIds.StyleIds.edit))
        if (layoutEdit.visibility != View.GONE) {
            layoutEdit.visibility = View.GONE
        }
        tvSelectAll.text = getString(ResourceIds.StyleIds.select_all)
        ivSelect.setBackgroundResource(ResourceIds.StringIds.ic_unselected)
        tvDelete.setTextColor(AppHelper.getColor(ResourceIds.ColorIds.text_disabled))
        tvDelete.text = String.format(AppHelper.getStringResource(ResourceIds.StyleIds.delete))
        loadingView.showMessage("您尚未有下载的内容~")
    }

    private fun updateEditState() {
        // The bar is visible only in edit mode. The label and icon come from three cases: none
        // selected, some selected, or all selected.
        layoutEdit.visibility = if (adapter.editMode) View.VISIBLE else View.GONE
        val selectCount = adapter.data.count { it.isSelected }
        if (selectCount <= 0) {
            tvSelectAll.text = getString(ResourceIds.StyleIds.select_all)
            ivSelect.setBackgroundResource(ResourceIds.StringIds.ic_unselected)
            tvDelete.setTextColor(AppHelper.getColor(ResourceIds.ColorIds.text_disabled))
            tvDelete.text = AppHelper.getStringResource(ResourceIds.StyleIds.delete)
        } else if (selectCount <= adapter.data.size - 1) {
            tvSelectAll.text = getString(ResourceIds.StyleIds.select_all)
            ivSelect.setBackgroundResource(ResourceIds.StringIds.ic_unselected)
            tvDelete.setTextColor(AppHelper.getColor(ResourceIds.ColorIds.text_enabled))
            tvDelete.text =
                String.format(AppHelper.getStringResource(ResourceIds.StyleIds.delete_count), selectCount)

        } else {
            tvSelectAll.text = getString(ResourceIds.StyleIds.cancel_select_all)
            ivSelect.setBackgroundResource(ResourceIds.StringIds.ic_selected)
            tvDelete.setTextColor(AppHelper.getColor(ResourceIds.ColorIds.text_enabled))
            tvDelete.text =
                String.format(AppHelper.getStringResource(ResourceIds.StyleIds.delete_count), selectCount)
        }
    }
}
