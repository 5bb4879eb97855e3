/*
 * Builds the home screen: a search bar, shortcuts to favorites, history and downloads, and one
 * HomeTabFragment page per genre fetched through the activity-scoped MainViewModel. init either
 * reuses a genre list this instance already holds or shows the loader and requests genres. The
 * response then leads to a retry view, an exit dialog or the tabs. Resuming downloads waits on two
 * signals, a successful genre response and the sticky DownloadInitEventNew, and whichever comes
 * second triggers it. The error dialog is reused through the tag "errorDialog" in the child
 * fragment manager.
 */
package com.obleza.webplayer.fragment

import adapter.TabPagerAdapter
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.obleza.download.WBDownloadUtils
import com.obleza.webplayer.DownloadDetailActivity
import com.obleza.webplayer.FavoriteActivity
import com.obleza.webplayer.HistoryActivity
import com.obleza.webplayer.R
import com.obleza.webplayer.SearchActivity
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.dialog.CommonDialogFragment
import com.obleza.webplayer.event.DownloadInitEventNew
import com.obleza.webplayer.network.response.GenreResponse
import com.obleza.webplayer.widget.LoadingView
import listener.NoDoubleClickListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import viewmodel.MainViewModel

class HomeFragment : BaseFragment() {
    private lateinit var history: View
    private lateinit var download: View
    private lateinit var favorite: View
    private lateinit var homeTabTop: View
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    /**
     * Survives view recreation on the same instance, so init can rebuild the tabs without a new
     * request; null or empty means the genres must be fetched.
     */
    private var genreList: ArrayList<GenreResponse>? = null
    private lateinit var loadingView: LoadingView
    private var errorDialog: CommonDialogFragment? = null

    //标识网络请求，用于恢复所有下载
    private var isHttpComplete = false

    /**
     * Scoped to the activity's ViewModelStore, so the same MainViewModel is shared with the
     * activity's other fragments. It is lazy, so requireActivity is called only when the model is
     * first used.
     */
    private val viewModel by lazy {
        getViewModel(requireActivity().viewModelStore, MainViewModel::class.java)
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // Both branches use views assigned in initView, so initView must already have run.
        if (!genreList.isNullOrEmpty()) {
            initTab()
        } else {
            loadingView.resetState()
            doHttpGenres()
        }
    }

    override fun layoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        history = rootView.findViewById(R.id.history)
        download = rootView.findViewById(R.id.download)
        favorite = rootView.findViewById(R.id.favorite)
        tabLayout = rootView.findViewById(R.id.tabLayout)
        homeTabTop = rootView.findViewById(R.id.homeTabTop)
        viewPager = rootView.findViewById(R.id.homeViewPager)
        loadingView = rootView.findViewById(R.id.loadingView)
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        viewPager.isUserInputEnabled = true
    }

    /**
     * Because it is sticky, an event posted before registration is still delivered when this
     * subscriber registers. It only attempts the resume, which also needs the genre request to
     * have finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onDownloadInitEventNew(event: DownloadInitEventNew) {
        resumeAllDownloads()
    }

    override fun bindEvent() {
        super.bindEvent()
        homeTabTop.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                startActivity(Intent(requireContext(), SearchActivity::class.java))
            }
        })
        favorite.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                startActivity(Intent(requireContext(), FavoriteActivity::class.java))
            }
        })
        history.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                startActivity(Intent(requireContext(), HistoryActivity::class.java))
            }
        })
        download.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                startActivity(Intent(requireContext(), DownloadDetailActivity::class.java))
            }
        })
        tabLayout.addOnTabSelectedListener(TabStyleListener())
    }

    private fun doHttpGenres() {
        viewModel.loadGenres({
            // A callback can arrive after the fragment is no longer active; touching its views or
            // resources then would fail, so the result is dropped.
            if (isFragmentNotActive()) return@loadGenres
            loadingView.hideLoadingView()
            // When privacy has been accepted, the favorite and download shortcuts are hidden, and
            // nothing here shows them again.
            if (BaseApplication.isPrivacyAccepted()) {
                favorite.visibility = View.GONE
                download.visibility = View.GONE
            }
            // A null response is handled like a failure and offers a retry with the generic
            // unknown-error text.
            if (it == null) {
                showErrorRetryView()
                return@loadGenres
            }
            genreList = it.genres
            // An empty genre list leaves no pages to show, so the dialog's only action is exit,
            // which finishes the activity.
            if (it.genres.isNullOrEmpty()) {
                val msg = getString(R.string.closer_to_us)
                showErrorDialog(msg, okLabel = getString(R.string.exit), ok = {
                    requireActivity().finish()
                })
            } else {
                // The flag is set before resumeAllDownloads so that its check can pass right away
                // if the download component has already loaded.
                isHttpComplete = true
                resumeAllDownloads()
                initTab()
            }
        }, {
            if (isFragmentNotActive()) return@loadGenres
            showErrorRetryView(it)
        })
    }

    private fun showErrorRetryView(msg: String? = null) {
        loadingView.showError(msg ?: getString(R.string.unknown_error), getString(R.string.retry)) {
            loadingView.resetState()
            // After resetting the loader, it waits 1000 ms before requesting again and skips the
            // request if the fragment is no longer active by then.
            loadingView.postDelayed({
                if (isFragmentNotActive()) return@postDelayed
                doHttpGenres()
            }, 1000)
        }
    }

    private fun initTab() {
        val fragments: List<Fragment> = ArrayList<Fragment>().apply {
            genreList?.forEach {
                add(HomeTabFragment.newInstance(it.id))
            }
        }
        val adapter = TabPagerAdapter(this, fragments)
        viewPager.adapter = adapter
        // Names come from genreList by the same index used to create the pages. Text sizes are set
        // in sp through textSize: 15 for the tab that starts selected (position 0) and 12 for the
        // rest.
        TabLayoutMediator(tabLayout, viewPager, true) { tab, position ->
            tab.setCustomView(R.layout.tab_home_top_item)
            val textView = tab.customView?.findViewById<TextView>(R.id.tv)
            textView?.text = genreList?.get(position)?.name
            if (position == 0) {
                textView?.textSize = 15f
                textView?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            } else {
                textView?.textSize = 12f
                textView?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }
        }.attach()
    }

    /**
     * 顶部导航栏
     */
    class TabStyleListener : TabLayout.OnTabSelectedListener {
        /**
         * This is a nested, not inner, class. It holds no reference to the fragment and only
         * restyles the tab's own custom view, using the same 15 and 12 sp sizes as initTab.
         */
        override fun onTabSelected(tab: TabLayout.Tab?) {
            val textView = tab?.customView?.findViewById<TextView>(R.id.tv)
            textView?.textSize = 15f
            textView?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            val textView = tab?.customView?.findViewById<TextView>(R.id.tv)
            textView?.textSize = 12f
            textView?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    /**
     * Called from both the genre response and the init event. Both isHttpComplete and the download
     * component's loaded flag must be true, so only the later of the two calls goes through.
     */
    private fun resumeAllDownloads() {
        //只有genre网络请求完成并且下载组件加载完，才会恢复所有下载
        if (isHttpComplete && WBDownloadUtils.loaded) {
            WBDownloadUtils.resumeAllDownloads()
        }
    }

    /**
     * Does nothing if this instance has not created a dialog.
     */
    fun hideErrorDialog() {
        errorDialog?.dismiss()
    }

    fun showErrorDialog(
        msg: String,
        okLabel: String? = null,
        ok: View.OnClickListener? = null,
        cancelLabel: String? = null,
        cancel: View.OnClickListener? = null
    ) {
        // A dialog already in the child fragment manager, for example after recreation, is found
        // by its tag and reused instead of adding a second one.
        if (errorDialog == null) {
            val findFragment = childFragmentManager.findFragmentByTag("errorDialog")
            errorDialog =
                findFragment as? CommonDialogFragment ?: CommonDialogFragment()
        }
        // The data is updated before the visibility check, so a dialog that is already showing
        // gets the new message and actions without being shown again.
        errorDialog!!.setDialogData(msg, okLabel, ok, cancelLabel, cancel)
        if (errorDialog!!.isVisible) return
        // showNow commits at once; any exception it throws is printed and swallowed so the caller
        // carries on.
        try {
            errorDialog!!.showNow(childFragmentManager, "errorDialog")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
