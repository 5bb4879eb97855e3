/*
 * Shows the app name, a four-column grid of four entries and separate settings, about and share
 * rows, each of which opens an activity or shares the app. A grid tap is routed by position alone,
 * so the order of entries built in getMeList must match the branches in bindEvent. The adapter is
 * created lazily when initView first assigns it to the recycler. The row views are lateinit fields
 * set in initView, so bindEvent needs initView to have run first.
 */
package com.obleza.webplayer.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.obleza.webplayer.CommonProblemActivity
import com.obleza.webplayer.DownloadDetailActivity
import com.obleza.webplayer.FavoriteActivity
import com.obleza.webplayer.HistoryActivity
import com.obleza.webplayer.ResourceIds.IconIds
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StringIds
import com.obleza.webplayer.SettingActivity
import com.obleza.webplayer.SuggestActivity
import com.obleza.webplayer.adapter.MeAdapter
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.network.response.MeListResponse
import com.obleza.webplayer.tools.WrapGridLayoutManager
import app.tools.AppHelper

class MeFragment : BaseFragment() {


    private lateinit var tvTip: TextView
    /**
     * The adapter is built from getMeList once, on first access, and keeps that list for the
     * fragment's lifetime.
     */
    private val meAdapter by lazy {
        MeAdapter(getMeList())
    }

    override fun bindEvent() {
        super.bindEvent()
        // Positions 0 to 3 match the order in getMeList: history, favorite, download, then
        // suggest; any other position does nothing.
        meAdapter.setOnItemClickListener { _, _, position ->
            when (position) {
                0 -> {
                    startActivity(Intent(requireContext(), HistoryActivity::class.java))
                }

                1 -> {
                    startActivity(Intent(requireContext(), FavoriteActivity::class.java))
                }

                2 -> {
                    startActivity(
                        Intent(
                            requireContext(),
                            DownloadDetailActivity::class.java
                        )
                    )
                }

                3 -> {
                    startActivity(Intent(requireContext(), SuggestActivity::class.java))
                }
            }
        }
        // These rows are plain views rather than grid items, so each one gets its own click
        // listener here.
        layoutSetting.setOnClickListener {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }
        layoutAbout.setOnClickListener {
            // The about row opens CommonProblemActivity.
            startActivity(Intent(requireContext(), CommonProblemActivity::class.java))
        }
        layoutShare.setOnClickListener {
            // Sharing goes through AppHelper with the fragment's context rather than opening a
            // screen of this app.
            AppHelper.shareAppLink(requireContext())
        }
    }

    /**
     * Builds a new list on each call, with each entry pairing a label from string resources and
     * its icon; adding or reordering entries must be matched in bindEvent's position mapping.
     */
    private fun getMeList(): MutableList<MeListResponse> {
        val newList: MutableList<MeListResponse> = mutableListOf()
        newList.add(
            MeListResponse(
                AppHelper.getStringResource(StringIds.history),
                IconIds.history
            )
        )
        newList.add(
            MeListResponse(
                AppHelper.getStringResource(StringIds.favorite),
                IconIds.favorite
            )
        )
        newList.add(
            MeListResponse(
                AppHelper.getStringResource(StringIds.download),
                IconIds.download
            )
        )
        newList.add(
            MeListResponse(
                AppHelper.getStringResource(StringIds.suggest),
                IconIds.suggest
            )
        )
        return newList
    }

    private lateinit var meRecycler: RecyclerView
    private lateinit var layoutShare: View
    private lateinit var layoutAbout: View
    private lateinit var layoutSetting: View

    override fun initView(rootView: View) {
        super.initView(rootView)
        tvTip = rootView.findViewById(IdIds.tvTip)
        layoutShare = rootView.findViewById(IdIds.layoutShare)
        layoutAbout = rootView.findViewById(IdIds.layoutAbout)
        layoutSetting = rootView.findViewById(IdIds.layoutSetting)
        meRecycler = rootView.findViewById(IdIds.meRecycler)
        // Four columns put all four entries on a single row, and fixed size is set because the
        // list never changes after creation.
        meRecycler.layoutManager = WrapGridLayoutManager(requireContext(), 4)
        meRecycler.setHasFixedSize(true)
        meRecycler.adapter = meAdapter
        // The tip text shows the installed app's name as read by AppUtils.
        tvTip.text = AppUtils.getAppName()

    }

    override fun layoutView(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(LayoutResIds.fragmentMe, parent, false)
    }
}
