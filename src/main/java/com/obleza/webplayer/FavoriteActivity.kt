/*
 * Shows the user's saved favorites in a list and lets them open, multi-select and delete them. On
 * start, loadFavorites asks HistoryViewModel for the entries and hands them to FavoriteAdapter,
 * with a loading view covering the list until a callback arrives. The adapter's editMode flag and
 * each entry's isSelected flag are the shared state. The header button toggles edit mode, taps in
 * edit mode flip selections, and the bottom bar's labels are rebuilt from the selected count after
 * each change. Deletion removes selected rows from the database by video id, then from the adapter
 * list, and back leaves edit mode before closing.
 */
package com.obleza.webplayer

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.adapter.FavoriteAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.FavoriteEntity
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.HeaderView
import com.obleza.webplayer.widget.LoadingView
import app.tools.AppHelper
import app.tools.ImageUtils
import listener.NoDoubleClickListener

import viewmodel.HistoryViewModel

class FavoriteActivity: BaseActivity(), NoDoubleClickListener {
    /**
     * Created on first access; initViews attaches it to the RecyclerView, and every later call
     * through getFavoriteAdapter works on that same instance and its data list.
     */
    private val adapterLazy = lazy{
        FavoriteAdapter(arrayListOf())
    }
    private val repositoryLazy = lazy{
        getViewModel(HistoryViewModel::class.java)
    }

    /**
     * Enabled from construction, so once registered in initListeners it intercepts every back
     * press: a press while editing only leaves edit mode, and a press outside edit mode finishes
     * the activity.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (getFavoriteAdapter().editMode) {
                // 正在编辑状态 -> 先关闭编辑模式
                exitEditMode()
                return
            }
            finish()
        }
    }

    /**
     * These lateinit views are assigned in initViews; any handler that ran before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var ivEdit: ImageView
    private lateinit var tvDelete: TextView
    private lateinit var tvSelectAll: TextView
    private lateinit var headerView: HeaderView
    private lateinit var loadingView: LoadingView
    private lateinit var layoutDelete: View
    private lateinit var layoutSelectAll: View
    private lateinit var layoutBottomControl: View
    private lateinit var historyRecycler: RecyclerView

    /**
     * 退出编辑模式
     */
    private fun exitEditMode() {
        // The list is refreshed only when edit mode was on, but the bottom bar is always hidden
        // and the header text reset, so calling this outside edit mode changes nothing visible.
        if (getFavoriteAdapter().editMode) {
            // 1. 关闭编辑模式
            getFavoriteAdapter().editMode = false

            // 2. 刷新列表
            getFavoriteAdapter().setList(getFavoriteAdapter().data)
        }

        // 3. 隐藏底部编辑布局
        layoutBottomControl.visibility = View.GONE

        // 4. 头部右上角按钮恢复
        headerView.setMenuText(AppHelper.getStringResource(R.string.webplayer_edit))
    }

    private fun getFavoriteAdapter(): FavoriteAdapter{
        return adapterLazy.value
    }

    private fun getRepository(): HistoryViewModel{
        return repositoryLazy.value
    }

    private fun loadFavorites(){
        // The loading view stays up until one of the callbacks hides it.
        loadingView.showLoading()
        // Both callbacks return early when isActivityGone reports the screen is gone, so no view
        // is touched after it closes. An empty result and a failure show the same empty message
        // and leave the adapter list as it was.
        getRepository().loadFavorites(
            success = { favorites ->
                if (isActivityGone()) return@loadFavorites
                loadingView.hideLoadingView()
                if (favorites.isEmpty()) {
                    loadingView.showMessage("您还未收藏过视频！")
                    return@loadFavorites
                }
                getFavoriteAdapter().setList(favorites)
            },
            fail = { _ ->

                if (isActivityGone()) return@loadFavorites
                loadingView.hideLoadingView()
                loadingView.showMessage("您还未收藏过视频！")
            })
    }

    // 进入/退出编辑
    private fun toggleEditMode(){
        // With no favorites there is nothing to edit, so the header button does nothing.
        if (getFavoriteAdapter().data.size == 0) return
        // 切换状态
        getFavoriteAdapter().editMode = !getFavoriteAdapter().editMode

        // 清空所有选中状态
        getFavoriteAdapter().data.forEach { it.isSelected = false }
        // Selections are cleared both on entering and on leaving, and the bottom bar starts from
        // neutral labels: select all, and plain delete in the secondary colour.
        getFavoriteAdapter().setList(getFavoriteAdapter().data)
        tvSelectAll.text = AppHelper.getStringResource(R.string.webplayer_select_all)
        tvDelete.text = AppHelper.getStringResource(R.string.webplayer_delete)
        ivEdit.setBackgroundResource(R.drawable.select)
        ImageUtils.loadImage(ivEdit, R.drawable.select)
        tvDelete.setTextColor(AppHelper.getColor(R.color.text_secondary))

        // 重置标题和底部
        val headerMenuText = if (getFavoriteAdapter().editMode) {
            layoutBottomControl.visibility = View.VISIBLE
            AppHelper.getStringResource(R.string.webplayer_cancel)
        } else {
            layoutBottomControl.visibility = View.GONE
            AppHelper.getStringResource(R.string.webplayer_edit)
        }
        headerView.setMenuText(headerMenuText)
    }

    // 更新选中状态
    private fun updateItemSelection(position: Int, item: FavoriteEntity){
        // Only the tapped row is redrawn; the labels below are then rebuilt from a full count of
        // selected entries.
        item.isSelected = !item.isSelected
        getFavoriteAdapter().notifyItemChanged(position)

        // 获取选中数量
        val selectCount = getFavoriteAdapter().data
            .count { it.isSelected }

        val totalCount = getFavoriteAdapter().data.size

        // For example, with three entries and two already selected, tapping the third gives
        // selectCount 3 against totalCount 3, so the select-all label becomes cancel select all,
        // the delete label is formatted with 3 and highlighted, and ivEdit loads the unselect
        // image.
        if(selectCount >= totalCount) {
            // 已经全选，按钮文字改为“取消全选”
            tvSelectAll.text = AppHelper.getStringResource(R.string.webplayer_cancel_select_all)
            tvDelete.text = String.format(AppHelper.getStringResource(R.string.webplayer_delete_selected), selectCount)
            tvDelete.setTextColor(AppHelper.getColor(R.color.text_highlight))
            ImageUtils.loadImage(ivEdit, R.drawable.unselect)
        } else {
            // Fewer than all selected: a nonzero count gives a highlighted delete label with the
            // number, zero gives the plain delete label in the disabled colour.
            if (selectCount > 0) {
                tvDelete.text = String.format(AppHelper.getStringResource(R.string.webplayer_delete_selected), selectCount)
                tvDelete.setTextColor(AppHelper.getColor(R.color.text_highlight))
            } else {
                tvDelete.text = AppHelper.getStringResource(R.string.webplayer_delete)
                tvDelete.setTextColor(AppHelper.getColor(R.color.text_disable))
            }
            tvSelectAll.text = AppHelper.getStringResource(R.string.webplayer_select_all)
            ImageUtils.loadImage(ivEdit, R.drawable.select)
        }
    }

    private fun toggleSelectAll(){
        val list = getFavoriteAdapter().data
        // all returns true on an empty list, so with no entries the deselect branch runs and only
        // resets the labels.
        val isAllSelected = list.all { it.isSelected }
        if (isAllSelected) {
            // ❌ 取消全选
            for (item in list) item.isSelected = false
            tvSelectAll.text = getString(R.string.webplayer_select_all)
            ImageUtils.loadImage(ivEdit, R.drawable.select)
            tvDelete.text = getString(R.string.webplayer_delete)
            tvDelete.setTextColor(AppHelper.getColor(R.color.text_disable))
        } else {
            // ✅ 全选
            for (item in list) item.isSelected = true
            tvSelectAll.text = getString(R.string.webplayer_cancel_select_all)
            ImageUtils.loadImage(ivEdit, R.drawable.unselect)
            val selectCount = list.count { it.isSelected }
            tvDelete.text = String.format(getString(R.string.webplayer_delete_selected), selectCount)
            tvDelete.setTextColor(AppHelper.getColor(R.color.text_highlight))
        }
        // The whole list is rebuilt because every row's selection may have changed.
        getFavoriteAdapter().setList(getFavoriteAdapter().data)
    }

    private fun confirmDelete(){
        // The selection is captured before the dialog opens, so the entries deleted are the ones
        // selected when delete was tapped.
        val selectedList = getFavoriteAdapter().data.filter { it.isSelected }
        if(selectedList.isEmpty()) return
        // Nothing happens until the user confirms; the cancel button leaves the data and the
        // selection untouched.
        showConfirmDialog("您确认删除选中的收藏吗？", getString(R.string.webplayer_confirm), { _ ->
            for(item in selectedList){
                // Each entry is removed from the database by its video id before the in-memory
                // list is changed.
                WebPlayerRoomUtils.getInstance().favoriteDao.deleteByVideoId(item.videoId)
            }
            // 更新UI
            getFavoriteAdapter().data.removeAll(selectedList)

            // Once the last favorite is gone, edit mode is switched off directly and the bottom
            // bar hidden, like exitEditMode, and the empty message is shown.
            if (getFavoriteAdapter().data.isEmpty()) {
                getFavoriteAdapter().editMode = false
                tvDelete.text = getString(R.string.webplayer_delete)
                tvDelete.setTextColor(AppHelper.getColor(R.color.text_disable))
                layoutBottomControl.visibility = View.GONE
                headerView.setMenuText(getString(R.string.webplayer_edit))
                loadingView.showMessage("您还未收藏过视频！")
            } else {
                // With five entries and two selected, deleting leaves three unselected ones, so
                // selectCount is 0 and the plain, disabled delete label is shown.
                val selectCount = getFavoriteAdapter().data
                    .count { it.isSelected }
                if (selectCount > 0) {
                    tvDelete.text = String.format(AppHelper.getStringResource(R.string.webplayer_delete_selected), selectCount)
                    tvDelete.setTextColor(AppHelper.getColor(R.color.text_highlight))
                } else {
                    tvDelete.text = getString(R.string.webplayer_delete)
                    tvDelete.setTextColor(AppHelper.getColor(R.color.text_disable))
                }
            }
            getFavoriteAdapter().setList(getFavoriteAdapter().data)
        }, getString(R.string.webplayer_cancel))
    }

    override fun initListeners() {
        super.initListeners()
        ivEdit.setOnClickListener(this)
        layoutDelete.setOnClickListener(this)
        layoutSelectAll.setOnClickListener(this)
        headerView.setOnEditClickListener(this)
        // In edit mode a tap toggles the row's selection; otherwise it opens a player, choosing
        // the skits player, which also receives the name and picture, when isSkitsVideo is set.
        getFavoriteAdapter().setOnItemClickListener { _, _, position ->
            val item = getFavoriteAdapter().getItem(position)
            if (getFavoriteAdapter().editMode) {
                updateItemSelection(position, item)
            } else {
                if (item.isSkitsVideo) {
                    VideoPlayerSkitsActivity.start(this, item.videoId, item.name, item.pic)
                } else {
                    VideoPlayerActivity.start(this, item.videoId)
                }
            }
        }
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override fun onClick(v: View?) {
        super<NoDoubleClickListener>.onClick(v)
    }

    override fun onNoDoubleClick(v: View?) {
        super<NoDoubleClickListener>.onNoDoubleClick(v)
        // ivEdit and the select-all row toggle select-all, the delete row asks for confirmation,
        // and any other view, such as the header's edit button registered in initListeners,
        // toggles edit mode.
        when(v){
            ivEdit, tvSelectAll, layoutSelectAll -> {
                toggleSelectAll()
            }
            layoutDelete -> {
                confirmDelete()
            }
            else -> {
                toggleEditMode()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_favorite_webplayer
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)

        // Only starts the load; the list or the empty message is set from the callbacks in
        // loadFavorites.
        loadFavorites()
    }

    override fun initViews() {
        super.initViews()
        ivEdit = findViewById(R.id.iv_edit)
        tvDelete = findViewById(R.id.tv_delete)
        tvSelectAll = findViewById(R.id.tv_select_all)
        headerView = findViewById(R.id.title_layout)
        loadingView = findViewById(R.id.loading_view)
        layoutDelete = findViewById(R.id.layout_delete)
        layoutSelectAll = findViewById(R.id.layout_select_all)
        layoutBottomControl = findViewById(R.id.layout_bottom_control)
        historyRecycler = findViewById(R.id.history_list)
        // Attaching the adapter here is what first creates the lazy adapter, during view setup.
        historyRecycler.layoutManager = WrapLinearLayoutManager(this)
        historyRecycler.adapter = getFavoriteAdapter()
    }

}
