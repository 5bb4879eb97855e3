/*
 * Loads the ranking navigation list every time it starts and turns each nav entry into a
 * RankingListFragment page in a ViewPager2 tied to a TabLayout. Each page gets its nav id as
 * "ranking_id", and only the first page also gets the videos that came back with the nav list. A
 * LoadingView covers loading, an empty nav list and errors, with a retry that repeats the request
 * after 500 ms. TabBoldListener gives the selected tab's custom label a bold typeface and sets
 * unselected labels back to normal.
 */
package com.obleza.webplayer.fragment

import adapter.TabPagerAdapter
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
import com.obleza.webplayer.R
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.network.response.RankingResponse
import com.obleza.webplayer.widget.LoadingView
import viewmodel.OverseasDramasViewModel

class RankingFragment : BaseFragment() {
    /**
     * The ViewModel comes from the activity's ViewModelStore, so it is the same instance that
     * other fragments of the activity get for this class.
     */
    private val viewModelDelegate by lazy {
        getViewModel(
            requireActivity().viewModelStore,
            OverseasDramasViewModel::class.java
        )
    }
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var loadingView: LoadingView

    private val viewModel get() = viewModelDelegate

    override fun layoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_ranking, container, false)
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        tabLayout = rootView.findViewById(R.id.tab)
        viewPager = rootView.findViewById(R.id.view_pager)
        loadingView = rootView.findViewById(R.id.ranking_loading_layout)
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        viewPager.isUserInputEnabled = true
    }

    override fun bindEvent() {
        super.bindEvent()
        tabLayout.addOnTabSelectedListener(TabBoldListener())
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        loadingView.showLoadingView()
        doHttpRanking()
    }

    private fun doHttpRanking() {
        viewModel.loadRankingNavList({
            // Both lambdas are passed to loadRankingNavList, so the labelled return only leaves
            // the current callback.
            if (isFragmentNotActive) return@loadRankingNavList
            loadingView.hideLoadingView()
            val navs = it.data?.navs
            if (navs.isNullOrEmpty()) {
                loadingView.showMessage("当前榜单无内容！")
            } else {
                initTab(it)
            }
        }, {
            if (isFragmentNotActive) return@loadRankingNavList
            loadingView.hideLoadingView()
            // The error text passed in by the ViewModel is shown as is, next to the retry label.
            loadingView.showError(it, getString(R.string.retry)) {
                loadingView.showLoadingView()
                loadingView.postDelayed({
                    doHttpRanking()
                }, 500L)
            }
        })
    }

    private fun initTab(response: RankingResponse) {
        val fragments: MutableList<Fragment> = ArrayList()
        for ((index, model) in response.data.navs.withIndex()) {
            val rankingFragment =
                RankingListFragment()
            val bundle = Bundle()
            // Only the first tab receives the preloaded videos
            if (index == 0) {
                if (!response.data.videos.isNullOrEmpty()) {
                    bundle.putParcelableArrayList(
                        "ranking_data",
                        response.data.videos
                    )
                }
            }
            bundle.putInt("ranking_id", model.id)
            rankingFragment.arguments = bundle
            fragments += rankingFragment
        }
        // fragments and the tab labels are both built from navs in the same order, so position n
        // in the mediator callback is the nav entry of page n.
        val adapter = TabPagerAdapter(this, fragments)
        viewPager.adapter = adapter
        // autoRefresh is true, so the tabs are rebuilt if the adapter's data changes, and every
        // tab gets the custom layout whose tv_tab the listener restyles.
        TabLayoutMediator(
            tabLayout, viewPager, true
        ) { tab: TabLayout.Tab, position: Int ->
            tab.setCustomView(R.layout.layout_ranking_tab_item)
            val tvTab = tab.customView?.findViewById<TextView>(R.id.tv_tab)
            tvTab?.text = response.data.navs[position].name
        }.attach()
    }

    /**
     * Relies on each tab's custom view holding a TextView with id tv_tab, and does nothing for
     * tabs without one because of the null-safe calls.
     */
    class TabBoldListener : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            val tabTextView = tab?.customView?.findViewById<TextView>(R.id.tv_tab)
            tabTextView?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            val tabTextView = tab?.customView?.findViewById<TextView>(R.id.tv_tab)
            tabTextView?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        }

        /**
         * Reselecting a tab keeps its current typeface.
         */
        override fun onTabReselected(tab: TabLayout.Tab?) {}
    }
}
