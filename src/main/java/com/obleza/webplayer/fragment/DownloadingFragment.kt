/*
 * Shows the current download tasks in a RecyclerView and keeps them up to date. In init the list
 * is filled from WBDownloadUtils.tasks sorted by createTime, and after that it changes through
 * DownloadEntity events that EventBus delivers on the main thread. Outside edit mode, a tap pauses
 * or re-adds a task and a long press deletes it after a confirm dialog. In edit mode, a tap
 * toggles the row's selection, and a bottom bar offers select-all and batch delete. Every handler
 * changes the adapter's data list in place, then refreshes it, and switchBottomLayoutUI rebuilds
 * the bar's texts from the selection count.
 */
package com.obleza.webplayer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.tools.AppHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity
import com.obleza.webplayer.DownloadDetailActivity
import com.obleza.webplayer.ResourceIds
import com.obleza.webplayer.adapter.DownloadingAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.LoadingView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadingFragment : BaseFragment() {
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var loadingView: LoadingView
    private lateinit var recyclerView: RecyclerView

    private lateinit var layoutEdit: View
    private lateinit var btnSelectAll: View
    private lateinit var tvSelectAll: TextView
    private lateinit var ivSelect: ImageView
    private lateinit var btnDelete: View
    private lateinit var tvDelete: TextView

    /**
     * Created on first access in initView. Its data list is the one state shared by all handlers
     * and events, and they edit it in place.
     */
    private val downloadingAdapter: DownloadingAdapter by lazy {
        DownloadingAdapter(arrayListOf())
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        refreshLayout = rootView.findViewById(ResourceIds.IdIds.refreshLayout)
        layoutEdit = rootView.findViewById(ResourceIds.IdIds.layoutEdit)
        btnSelectAll = rootView.findViewById(ResourceIds.IdIds.btnSelectAll)
        btnDelete = rootView.findViewById(ResourceIds.IdIds.btnDelete)
        tvSelectAll = rootView.findViewById(ResourceIds.IdIds.tvSelectAll)
        tvDelete = rootView.findViewById(ResourceIds.IdIds.tvDelete)
        ivSelect = rootView.findViewById(ResourceIds.IdIds.ivSelect)
        loadingView = rootView.findViewById(ResourceIds.IdIds.loadingView)
        recyclerView = rootView.findViewById(ResourceIds.IdIds.recyclerView)
        // Pull-to-refresh and load-more are both off, so rows change only through init, the click
        // handlers and onDownloadEvent.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setEnableLoadMore(false)
        // With no item animator, the frequent notifyItemChanged progress updates redraw their rows
        // without running a change animation each time.
        recyclerView.itemAnimator = null
        downloadingAdapter.animationEnable = false
        recyclerView.layoutManager = WrapLinearLayoutManager(requireContext())
        recyclerView.adapter = downloadingAdapter

    }

    override fun layoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(ResourceIds.LayoutResIds.fragmentDownloading, container, false)
    }


    override fun bindEvent() {
        super.bindEvent()
        // In edit mode a tap toggles the row's selection and updates the bar. Outside edit mode it
        // acts on the task's url.
        downloadingAdapter.setOnItemClickListener { adapter, view, position ->
            val item = downloadingAdapter.getItem(position)
            if (downloadingAdapter.editMode) {
                item.isSelected = !item.isSelected
                downloadingAdapter.notifyItemChanged(position)
                switchBottomLayoutUI()
            } else {
                // A tap pauses the task while its status is 3 or 4; otherwise it resumes.
                if (item.status == 3 || item.status == 4) {
                    WBDownloadUtils.pauseTask(item.url)
                } else {
                    WBDownloadUtils.addDownloadByUrl(item.url)
                }
            }
        }
        // This handler does not touch the adapter list. In this fragment the row goes away only
        // when onDownloadEvent later gets that url with status 7 or 8.
        downloadingAdapter.setOnItemLongClickListener { adapter, view, position ->
            val item = downloadingAdapter.getItem(position)
            (requireActivity() as BaseActivity).showConfirmDialog(
                getString(ResourceIds.StyleIds.deleteDialogTitle), getString(ResourceIds.StyleIds.deleteDialogContent), {
                    WBDownloadUtils.removeByUrl(item.url)
                }, getString(ResourceIds.StyleIds.deleteDialogAction)
            )
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        btnSelectAll.setOnClickListener {
            val hasSelectedCount = downloadingAdapter.data.count { it.isSelected }
            // Select-all toggles. If any row is unselected, all rows become selected; if every row
            // is selected, all are cleared. For example, with 2 of 3 selected, 2 < 3 selects all;
            // with 3 of 3, it clears.
            val selectAll = hasSelectedCount < downloadingAdapter.itemCount
            downloadingAdapter.data.forEach {
                it.isSelected = selectAll
            }
            // Hands back the same list so that every row rebinds with its new selection state.
            downloadingAdapter.setList(downloadingAdapter.data)
            switchBottomLayoutUI()
        }
        btnDelete.setOnClickListener {
            // The selected rows are taken before the dialog opens, so events that arrive during
            // confirmation do not change which tasks get deleted.
            val hasSelectedList = downloadingAdapter.data.filter { it.isSelected }
            if (hasSelectedList.isEmpty()) return@setOnClickListener
            (requireActivity() as BaseActivity).showConfirmDialog(
                getString(ResourceIds.StyleIds.deleteDialogTitle), getString(ResourceIds.StyleIds.deleteDialogContent), {
                    // Once deleteTasks calls back, the same entities are removed from the adapter
                    // list, and an emptied list switches to the empty state.
                    WBDownloadUtils.deleteTasks(hasSelectedList as ArrayList<DownloadEntity>){
                        hasSelectedList.forEach { downloadingAdapter.data.remove(it) }
                        downloadingAdapter.setList(downloadingAdapter.data)
                        if (downloadingAdapter.data.isEmpty()) {
                            showEmptyUI()
                        }
                    }
                }, getString(ResourceIds.StyleIds.deleteDialogAction)
            )

        }
    }

    /**
     * Returns true only when edit mode was actually applied. An inactive fragment, or an empty
     * list, leaves edit mode unchanged and returns false.
     */
    override fun switchEditStatus(showEdit: Boolean): Boolean {
        super.switchEditStatus(showEdit)
        if (isFragmentNotActive()) return false
        if (downloadingAdapter.data.isEmpty()) {
            showEmptyUI()
            return false
        }
        downloadingAdapter.editMode = showEdit
        // Every switch clears all selections, so entering or leaving edit mode always starts with
        // zero selected.
        downloadingAdapter.data.forEach { it.isSelected = false }
        downloadingAdapter.setList(downloadingAdapter.data)
        switchBottomLayoutUI()
        return true
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The sorted copy is moved into a new ArrayList for the adapter, so appends and removals
        // later on do not change WBDownloadUtils.tasks itself.
        val taskList = WBDownloadUtils.tasks.sortedWith(DownloadEntityComparator())
        if (taskList.isEmpty()) {
            loadingView.showMessage("您尚未有下载的内容~")
        } else {
            loadingView.hideLoadingView()
            val downloadingList = ArrayList<DownloadEntity>()
            taskList.forEach { downloadingList.add(it) }
            downloadingAdapter.setList(downloadingList)
            // Downloads are resumed only when there is at least one task to show.
            WBDownloadUtils.resumeAllDownloads()
        }
    }

    /**
     * Delivery on the main thread lets this handler change the adapter and views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(entity: DownloadEntity) {
        if (isFragmentNotActive()) return
        // A task is identified by its url: one row per url.
        val index = downloadingAdapter.data.indexOfFirst { it.url == entity.url }
        if (index < 0) {
            // An unknown url arriving with status 7 or 8 is ignored, so such tasks are never
            // added.
            if (entity.status != 7 && entity.status != 8) {
                downloadingAdapter.data.add(entity)
                downloadingAdapter.setList(downloadingAdapter.data)
                // Hides the empty message in case this is the first row.
                loadingView.hideLoadingView()
            }
        } else {
            if (entity.status == 7 || entity.status == 8) {
                downloadingAdapter.data.removeAt(index)
                downloadingAdapter.setList(downloadingAdapter.data)
                // After the removal, either show the empty state or recount the selection, because
                // the removed row may have been selected.
                if (downloadingAdapter.data.isEmpty()) {
                    showEmptyUI()
                } else {
                    switchBottomLayoutUI()
                }
            } else {
                val data = downloadingAdapter.getItemOrNull(index) ?: return
                // The existing object is updated field by field instead of being replaced, so its
                // isSelected flag survives progress updates.
                data.status = entity.status
                data.speed = entity.speed
                data.percent = entity.percent
                data.speed = entity.speed
                data.fileSize = entity.fileSize
                data.errorMessage = entity.errorMessage
                downloadingAdapter.notifyItemChanged(index)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the isRegistered guard in init, so the fragment is registered at most once
        // and is unregistered when it is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Leaves edit mode, hides the bottom bar, resets its labels and shows the empty message. The
     * isAdded check comes before requireActivity because requireActivity throws when the fragment
     * is not attached.
     */
    private fun showEmptyUI() {
        downloadingAdapter.editMode = false
        if (isAdded) (requireActivity() as? DownloadDetailActivity)?.updateEditLabel(false)
        if (layoutEdit.visibility != View.GONE) layoutEdit.visibility = View.GONE
        tvSelectAll.text = getString(ResourceIds.StyleIds.selectAll)
        tvDelete.text = getString(ResourceIds.StyleIds.delete)
        ivSelect.setBackgroundResource(ResourceIds.StringIds.iconUnchecked)
        tvDelete.setTextColor(AppHelper.getColor(ResourceIds.ColorIds.deleteInactive))
        loadingView.showMessage("您尚未有下载的内容~")
    }

    private fun switchBottomLayoutUI() {
        // The bar is shown only in edit mode, but its texts are still refreshed below.
        layoutEdit.visibility = if (downloadingAdapter.editMode) View.VISIBLE else View.GONE
        val selectCount = downloadingAdapter.data.count { it.isSelected }
        //更新删除的数字和颜色
        if (selectCount <= 0) {
            tvSelectAll.text = getString(ResourceIds.StyleIds.selectAll)
            ivSelect.setBackgroundResource(ResourceIds.StringIds.iconUnchecked)
            tvDelete.setTextColor(AppHelper.getColor(ResourceIds.ColorIds.deleteInactive))
            tvDelete.text =
                AppHelper.getStringResource(ResourceIds.StyleIds.delete)
        } else if (selectCount <= downloadingAdapter.data.size - 1) {
            tvSelectAll.text = getString(ResourceIds.StyleIds.selectAll)
            ivSelect.setBackgroundResource(ResourceIds.StringIds.iconUnchecked)
            tvDelete.setTextColor(AppHelper.getColor(ResourceIds.ColorIds.deleteActive))
            tvDelete.text = String.format(
                AppHelper.getStringResource(ResourceIds.StyleIds.deleteCount),
                selectCount
            )
        } else {
            tvSelectAll.text = getString(ResourceIds.StyleIds.unselectAll)
            ivSelect.setBackgroundResource(ResourceIds.StringIds.iconChecked)
            tvDelete.setTextColor(AppHelper.getColor(ResourceIds.ColorIds.deleteActive))
            tvDelete.text = String.format(
                AppHelper.getStringResource(ResourceIds.StyleIds.deleteCount),
                selectCount
            )
        }
    }
}
