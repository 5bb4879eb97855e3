/*
 * Shows the saved viewing history in a list, opens a player when an entry is tapped, and offers a
 * multi-select edit mode for deleting entries. The view model's loadHistory callbacks fill the
 * adapter once. After that, the adapter's list and each entity's isSelected flag are the shared
 * state. The edit-mode, select-all, single-item and delete paths all rewrite that state, then
 * refresh the bottom bar's text, colour and edit icon to match. Deleting asks for confirmation
 * first, then removes rows through the Room DAO by video id and from the adapter list. Back
 * presses leave edit mode before they finish the activity.
 */
package com.obleza.webplayer

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.RecyclerView
import app.tools.AppHelper
import app.tools.ImageUtils
import com.obleza.webplayer.adapter.HistoryAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.HistoryEntity
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.HeaderView
import com.obleza.webplayer.widget.LoadingView
import listener.NoDoubleClickListener

import viewmodel.HistoryViewModel

class HistoryActivity : BaseActivity(), NoDoubleClickListener {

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
     * The backing list has to be mutable, because deleteEntities removes rows from adapter.data in
     * place before calling setList.
     */
    private val adapter: HistoryAdapter by lazy { HistoryAdapter(mutableListOf()) }
    private val viewModel: HistoryViewModel by lazy { getViewModel(HistoryViewModel::class.java) }

    /**
     * This callback is enabled from the start and handles every back press. While in edit mode,
     * back only leaves edit mode, so a second press is needed to close the screen.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (adapter.editMode) {
                exitEditMode()
            } else {
                finish()
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.h

    /**
     * loadHistory uses loadingView, so that lateinit field must already be assigned from initViews
     * when this runs, or it throws.
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        loadHistory()
    }

    override fun initViews() {
        super.initViews()

        ivEdit = findViewById(R.id.u1)
        tvDelete = findViewById(R.id.Q5)
        tvSelectAll = findViewById(R.id.u6)
        headerView = findViewById(R.id.L0)
        loadingView = findViewById(R.id.K0)
        layoutDelete = findViewById(R.id.j2)
        layoutSelectAll = findViewById(R.id.B2)
        layoutBottomControl = findViewById(R.id.u2)
        historyRecycler = findViewById(R.id.L3)

        historyRecycler.layoutManager = WrapLinearLayoutManager(this)
        historyRecycler.adapter = adapter
    }

    override fun initListeners() {
        super.initListeners()

        ivEdit.setOnClickListener(this)
        layoutDelete.setOnClickListener(this)
        layoutSelectAll.setOnClickListener(this)
        headerView.setOnEditClickListener(this)

        // Taps behave differently by mode. In edit mode a tap flips the row's selection.
        // Otherwise, entries flagged isSkitsVideo open the skits player with id, name and picture,
        // and all other entries open the plain player with the id only.
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            if (adapter.editMode) {
                toggleItemSelected(position, item)
            } else {
                if (item.isSkitsVideo) {
                    VideoPlayerSkitsActivity.start(
                        this,
                        item.videoId,
                        item.name,
                        item.pic
                    )
                } else {
                    VideoPlayerActivity.start(this, item.videoId)
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onClick(v: View?) {
        super<NoDoubleClickListener>.onClick(v)
    }

    override fun onNoDoubleClick(v: View?) {

        super<NoDoubleClickListener>.onNoDoubleClick(v)
        // ivEdit and the select-all layout both toggle select-all. Any other sender, such as the
        // header's edit control, toggles edit mode.
        when {
            v === ivEdit || v === tvSelectAll -> toggleSelectAll()
            v === layoutSelectAll -> toggleSelectAll()
            v === layoutDelete -> confirmDelete()
            else -> toggleEditMode()
        }
    }

    /**
     * Both callbacks check isActivityGone before touching views, because a result can come back
     * after the screen has closed.
     */
    private fun loadHistory() {
        loadingView.showLoading()
        viewModel.loadHistory(
            {
                onHistoryLoaded(it)
            },
            {
                onHistoryLoadFailed(it)
            },
        )
    }

    private fun onHistoryLoaded(data: List<HistoryEntity>) {
        if (isActivityGone()) {
            return
        }
        loadingView.hideLoadingView()
        // An empty result leaves adapter.data empty, which also makes toggleEditMode refuse to
        // enter edit mode.
        if (data.isEmpty()) {
            loadingView.showMessage("您还没有浏览过视频！")
            return
        }
        adapter.setList(data)
    }

    /**
     * A failed load is shown the same way as an empty history, and err is not displayed.
     */
    private fun onHistoryLoadFailed(err: String) {
        if (isActivityGone()) {
            return
        }
        loadingView.hideLoadingView()
        loadingView.showMessage("您还没有浏览过视频！")
    }

    /**
     * Calling setList again after clearing editMode redraws the rows in normal mode. The
     * isSelected flags are left as they are here, and toggleEditMode clears them the next time it
     * runs.
     */
    private fun exitEditMode() {
        if (adapter.editMode) {
            adapter.editMode = false
            adapter.setList(adapter.data)
        }
        layoutBottomControl.visibility = View.GONE
        headerView.setMenuText(getString(R.string.M))
    }

    private fun toggleSelectAll() {
        // 全选
        val data = adapter.data
        // For example, with three rows of which two are selected, hasUnselected is true, so all
        // three become selected and the delete label shows 3. Only a press made when every row is
        // already selected clears them all. With an empty list, any returns false, so the clearing
        // branch runs.
        val hasUnselected = data.any {
            !it.isSelected
        }
        if (hasUnselected) {
            data.forEach {
                it.isSelected = true
            }
            tvSelectAll.text = getString(R.string.k)
            ImageUtils.loadImage(ivEdit, R.drawable.q)
            var count = adapter.data.count { it.isSelected }
            tvDelete.text = String.format(getString(R.string.w), count)
            tvDelete.setTextColor(AppHelper.getColor(R.color.G))
            adapter.setList(adapter.data)
        } else {
            // 取消全选
            tvSelectAll.text = getString(R.string.B0)
            ImageUtils.loadImage(ivEdit, R.drawable.p)
            tvDelete.text = getString(R.string.v)
            tvDelete.setTextColor(AppHelper.getColor(R.color.o))
            data.forEach {
                it.isSelected = false
            }
            adapter.setList(adapter.data)
        }
    }

    /**
     * Does nothing on an empty list. Both entering and leaving edit mode clear every selection and
     * reset the bottom bar to its nothing-selected look.
     */
    private fun toggleEditMode() {
        if (adapter.data.size == 0) {
            return
        }
        // 进入或退出编辑
        adapter.editMode = !adapter.editMode
        val data = adapter.data
        data.forEach {
            it.isSelected = false
        }
        adapter.setList(data)
        tvSelectAll.text = getString(R.string.B0)
        tvDelete.text = getString(R.string.v)
        ImageUtils.loadImage(ivEdit, R.drawable.p)
        tvDelete.setTextColor(AppHelper.getColor(R.color.p))
        val headerText = if (adapter.editMode) {
            layoutBottomControl.visibility = View.VISIBLE
            getString(R.string.j)
        } else {
            layoutBottomControl.visibility = View.GONE
            getString(R.string.M)
        }
        headerView.setMenuText(headerText)
    }

    /**
     * Only the tapped row is rebound, through notifyItemChanged, rather than the whole list.
     * Example with four rows: four selected gives the all-selected state, one to three show the
     * count, and zero resets the bar. The count can never be more than the size, so >= works the
     * same as equality.
     */
    private fun toggleItemSelected(position: Int, item: HistoryEntity) {
        // 选中或取消选中
        item.isSelected = !item.isSelected
        adapter.notifyItemChanged(position)
        val selectedCount = adapter.data.count { it.isSelected }
        if (selectedCount >= adapter.data.size) {
            // 显示为取消全选
            tvSelectAll.text = getString(R.string.k)
            tvDelete.text = String.format(getString(R.string.w), selectedCount)
            tvDelete.setTextColor(AppHelper.getColor(R.color.G))
            ImageUtils.loadImage(ivEdit, R.drawable.q )

        } else if (selectedCount > 0) {
            // 显示为全选
            tvDelete.text = String.format(getString(R.string.w), selectedCount)
            tvDelete.setTextColor(AppHelper.getColor(R.color.G))
            tvSelectAll.text = getString(R.string.B0)
            ImageUtils.loadImage(ivEdit, R.drawable.p )
        } else {
            tvDelete.text = getString(R.string.v)
            tvDelete.setTextColor(AppHelper.getColor(R.color.o))
            // 底部按钮恢复常态
            tvSelectAll.text = getString(R.string.B0)
            ImageUtils.loadImage(ivEdit, R.drawable.p )
        }
    }

    /**
     * The selected rows are copied into a separate list before the dialog opens, so the delete
     * acts on exactly that set. With nothing selected, no dialog is shown.
     */
    private fun confirmDelete() {
        val selectedList = mutableListOf<HistoryEntity>()
        adapter.data.forEach {
            if (it.isSelected) {
                selectedList.add(it)
            }
        }
        if (selectedList.isEmpty()) {
            return
        }
        showConfirmDialog(
            "您确认删除选中的观看历史记录吗？",
            getString(R.string.t),
            { dialog ->
                deleteEntities(selectedList, dialog)
            },
            getString(R.string.j),
        )
    }

    /**
     * Makes one DAO delete per entry, keyed by videoId. removeAll then matches rows by
     * HistoryEntity equality.
     */
    private fun deleteEntities(deleteList: List<HistoryEntity>, dialog: View) {
        deleteList.forEach {
            WebPlayerRoomUtils.getInstance()
                .historyDao.deleteByVideoId(it.videoId)
        }
        adapter.data.removeAll(deleteList)
        // If the list is now empty, the screen leaves edit mode, hides the bottom bar, restores
        // the header text and shows the empty-history message.
        val empty = adapter.data.isEmpty()
        if (empty) {
            adapter.editMode = false
            tvDelete.text = getString(R.string.v)
            tvDelete.setTextColor(AppHelper.getColor(R.color.o))
            layoutBottomControl.visibility = View.GONE
            headerView.setMenuText(getString(R.string.M))
            loadingView.showMessage("您还没有浏览过视频！")
        } else {
            // Recounts the rows still selected after removal and uses that number to decide
            // between the counted delete label and the default one.
            val selectCount = adapter.data.count { it.isSelected }
            if (selectCount > 0) {
                tvDelete.text = String.format(getString(R.string.w), selectCount)
                tvDelete.setTextColor(AppHelper.getColor(R.color.G))
            } else {
                tvDelete.text = getString(R.string.v)
                tvDelete.setTextColor(AppHelper.getColor(R.color.o))
            }
        }
        // Refreshes the whole list once at the end, covering both the removed rows and the
        // edit-mode change.
        adapter.setList(adapter.data)
    }
}
