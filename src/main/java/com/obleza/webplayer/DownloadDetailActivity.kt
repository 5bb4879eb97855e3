/*
 * Shows a two-page download screen, with pages tied to tabs and an edit toggle on each page after
 * the first. The pager is built only once WBDownloadUtils.loaded is true; until then a loading
 * view stays up, and either init event hides it and builds the pager. editLabels holds the
 * edit-button text for each page index. The back callback, the edit button, tab selection and
 * updateEditLabel all read and write it, and the fragment at the same index in adapter.fragments
 * is told of each change through switchEditStatus.
 */
package com.obleza.webplayer

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.obleza.download.WBDownloadUtils
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.event.DownloadInitEvent
import com.obleza.webplayer.event.DownloadInitEventNew
import com.obleza.webplayer.widget.LoadingView
import da.DownloadPagerAdapter
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe

class DownloadDetailActivity : BaseActivity() {
    private lateinit var btnBack: View
    private lateinit var btnEdit: View
    private lateinit var tvEdit: TextView
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var loadingView: LoadingView
    /**
     * Read from the "action" intent extra; it only chooses which page is selected first and does
     * not switch the fragment into edit mode.
     */
    private var openInEditMode = false

    override fun getLayoutId(): Int {
        return R.layout.c
    }

    override fun initViews() {
        super.initViews()
        btnBack = findViewById(R.id.f)
        btnEdit = findViewById(R.id.T1)
        tvEdit = findViewById(R.id.R4)
        tabLayout = findViewById(R.id.p4)
        viewPager = findViewById(R.id.o7)
        loadingView = findViewById(R.id.a0)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // On pages after 0, any label other than R.string.M counts as editing. So the
                // first back press only leaves edit mode, and a second press with the label now M
                // finishes the activity.
                val currentItem = viewPager.currentItem
                val label = editLabels[currentItem]
                // 编辑状态下先退出编辑，否则关闭页面
                if (currentItem != 0 && label != getString(R.string.M)) {
                    editLabels[currentItem] = getString(R.string.M)
                    tvEdit.text = editLabels[currentItem]
                    adapter.fragments.get(viewPager.currentItem).switchEditStatus(false)
                } else {
                    finish()
                }
            }
        })
    }

    override fun initListeners() {
        super.initListeners()
        btnBack.setOnClickListener {
            // Goes through the dispatcher so the on-screen back button shares the callback's
            // leave-edit-first logic.
            onBackPressedDispatcher.onBackPressed()
        }
        btnEdit.setOnClickListener {
            val curItem = viewPager.currentItem
            if (curItem == 0) return@setOnClickListener
            val label = editLabels[curItem]
            // Example on page 1 showing M: isEdit is false, the label becomes j, and the fragment
            // gets switchEditStatus(true). A second tap sees j and switches back to M with false.
            val isEdit = label == getString(R.string.j)
            editLabels[curItem] = if (isEdit) getString(R.string.M) else getString(R.string.j)
            tvEdit.text = editLabels[curItem]
            adapter.fragments.get(curItem).switchEditStatus(!isEdit)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        val intent = intent
        openInEditMode = intent?.getBooleanExtra("action", false) ?: false
        // The early return leaves the pager without an adapter; it is built later by one of the
        // event handlers below.
        if (!WBDownloadUtils.loaded) {
            loadingView.showLoadingView()
            return
        }
        initViewPager()
    }

    //更新当前页的编辑按钮文字
    fun updateEditLabel(edit: Boolean) {
        val index = viewPager.currentItem
        //"已下载"，隐藏
        if (index == 0) return
        // Keeps the label in step when the edit state changes from outside the button, using the
        // same M/j meaning as the click handler.
        editLabels[index] = if (edit) getString(R.string.j) else getString(R.string.M)
        tvEdit.text = editLabels[index]
    }

    private fun initViewPager() {
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        viewPager.isUserInputEnabled = true
        viewPager.adapter = adapter
        // Position 0 is styled bold at 15sp and the others normal at 12sp, matching page 0 being
        // selected by default; onTabSelected and onTabUnselected restyle them later.
        val mediator = TabLayoutMediator(tabLayout, viewPager, true) { tab, position ->
            tab.setCustomView(R.layout.O0)
            val tvTabTitle = tab.customView?.findViewById<TextView>(R.id.X4)
            tvTabTitle?.text = tabTitles[position]
            // 外界默认 “已下载” 选中
            if (position == 0) {
                tvTabTitle?.textSize = 15F
                tvTabTitle?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            } else {
                tvTabTitle?.textSize = 12F
                tvTabTitle?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }
        }
        mediator.attach()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val tvTabTitle = tab?.customView?.findViewById<TextView>(R.id.X4)
                tvTabTitle?.textSize = 15F
                tvTabTitle?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                // For page 0 the stored label is "", so the edit text is blanked there.
                tvEdit.text = editLabels[tab?.position ?: 0]
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val tvTabTitle = tab?.customView?.findViewById<TextView>(R.id.X4)
                tvTabTitle?.textSize = 12F
                tvTabTitle?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        //默认选中Item
        viewPager.post(Runnable {
            // Posted so the selection runs after the adapter and mediator are attached; page 1 is
            // chosen when openInEditMode is set.
            viewPager.setCurrentItem(if (openInEditMode) {
                1
            } else {
                0
            })
        })
    }

    /**
     * Indexed by pager position. Index 0 stays "" because every writer returns early on page 0.
     */
    private val editLabels = arrayListOf("", "编辑")
    private val tabTitles = arrayListOf("已下载", "下载中")

    /**
     * Created on first use, by initViewPager or by a button tap; its fragments list is indexed by
     * the same positions as editLabels.
     */
    private val adapter by lazy { DownloadPagerAdapter(this) }

    /**
     * Both subscribers do the same work: they hide the loading view and build the pager on the
     * main thread.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun onDownloadInitEvent(event: DownloadInitEvent) {
        loadingView.hideLoadingView()
        initViewPager()
    }
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun onDownloadInitEventNew(event: DownloadInitEventNew) {
        loadingView.hideLoadingView()
        initViewPager()
    }
}
