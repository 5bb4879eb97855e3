/*
 * Hosts two fixed pages, MoreFragment and RankingFragment, behind a TabLayout linked to a
 * ViewPager2 whose swiping is turned off. initView finds the views, init builds the pager and its
 * tabs, and bindEvent attaches a listener that restyles tabs when the selection changes. initTab
 * reads tabLayout and viewPager, so initView has to run before init.
 */
package com.obleza.webplayer.fragment

import adapter.TabPagerAdapter
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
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

/**
 * 福利，排行版主界面
 */
class FindFragment : BaseFragment() {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        initTab()
    }

    override fun layoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.find_fragment, container, false)
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        tabLayout = rootView.findViewById(R.id.findTabLayout)
        viewPager = rootView.findViewById(R.id.findViewPager)
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // Swiping is disabled, so the page changes only through the tabs or from code.
        viewPager.isUserInputEnabled = false
    }

    private fun initTab() {
        // Titles are matched to pages by index, so this list and the fragment list below must keep
        // the same length and order; a position past the end of titles would throw.
        val titles = listOf("福利", "榜单")
        val fragments: List<Fragment> = ArrayList<Fragment>().apply {
            add(MoreFragment())
            add(RankingFragment())
        }
        val adapter = TabPagerAdapter(this, fragments)
        viewPager.adapter = adapter
        // With autoRefresh true, the mediator rebuilds the tabs when the adapter's data changes
        // and runs this block again for each tab. Tab 0 is drawn in the selected style because it
        // starts selected, and the listener from bindEvent restyles tabs only on selection
        // changes.
        TabLayoutMediator(tabLayout, viewPager, true) { tab, position ->
            tab.setCustomView(R.layout.tab_home_top_item)
            val textView = tab.customView?.findViewById<TextView>(R.id.tv)
            textView?.text =
                titles[position]
            if (position == 0) {
                // getDimension returns a pixel value already scaled from sp, so the size is set
                // with COMPLEX_UNIT_PX to avoid scaling it twice.
                val textSize = resources.getDimension(R.dimen.sp15)
                textView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                textView?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            } else {
                val textSize = resources.getDimension(R.dimen.sp12)
                textView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                textView?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }
        }.attach()
    }

    override fun bindEvent() {
        super.bindEvent()
        // Keeps the selected tab bold at the sp15 size and every other tab normal at sp12,
        // matching the initial styling in initTab. The null-safe calls skip any tab without the
        // custom view.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val view = tab?.customView
                val textView = view?.findViewById<TextView>(R.id.tv)
                val textSize = resources.getDimension(R.dimen.sp15)
                textView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                textView?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val view = tab?.customView
                val textView = view?.findViewById<TextView>(R.id.tv)
                val textSize = resources.getDimension(R.dimen.sp12)
                textView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                textView?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }
}
