/*
 * Shows a numbered ranking list of videos for one category id read from the fragment arguments.
 * init either fills the adapter straight from a parcelled list in the arguments or shows the
 * loading view and requests the list through a ViewModel shared with the host activity. Both
 * request callbacks do nothing once the fragment reports itself inactive, and a failure offers a
 * retry that repeats the request after a short delay. Clicks open one of two player screens
 * depending on the category id, and the list is emptied when the view is destroyed.
 */
package com.obleza.webplayer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.R
import com.obleza.webplayer.VideoPlayerActivity
import com.obleza.webplayer.VideoPlayerSkitsActivity
import com.obleza.webplayer.adapter.ThemeDetailItemAdapter
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.widget.LoadingView
import viewmodel.OverseasDramasViewModel

/**
 * 描述:排行榜列表
 */
class RankingListFragment : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingView: LoadingView
    /**
     * Stays -1 when the arguments carry no "ranking_id", and is passed unchanged to the request
     * and the click check.
     */
    private var genreId = -1//排行榜类别
    /**
     * The adapter belongs to the fragment, not the view, so it outlives onDestroyView; that is why
     * onDestroyView empties it.
     */
    private val rankingAdapter: ThemeDetailItemAdapter by lazy {
        ThemeDetailItemAdapter(
            ArrayList()
        )
    }
    /**
     * Taken from the activity's ViewModelStore, so other fragments of the same activity get the
     * same instance.
     */
    private val viewModel: OverseasDramasViewModel by lazy {
        getViewModel(
            requireActivity().viewModelStore,
            OverseasDramasViewModel::class.java
        )
    }

    override fun layoutView(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_ranking_list, group, false)
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        recyclerView = rootView.findViewById(R.id.ranking_recycler_view)
        loadingView = rootView.findViewById(R.id.ranking_loading_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        rankingAdapter.showRank = true//显示数字序号
        recyclerView.adapter = rankingAdapter
    }

    override fun init(bundle: Bundle?) {
        super.init(bundle)
        // loadingView must already be assigned by initView before this runs, or the lateinit
        // access below throws.
        genreId = arguments?.getInt("ranking_id") ?: -1
        //已传入排行榜数据时直接展示，否则请求接口
        val rankingData: ArrayList<CommonVideoEntity>? =
            arguments?.getParcelableArrayList<CommonVideoEntity>("ranking_data")
        // An empty parcelled list is treated like a missing one and falls through to the network
        // request.
        if (rankingData != null && !rankingData.isEmpty()) {
            rankingAdapter.setList(rankingData)
        } else {
            loadingView.showLoadingView()
            doHttpTabData()
        }
    }

    private fun doHttpTabData() {
        // The first lambda handles a loaded result and the second an error.
        viewModel.loadRankingNavDetail(genreId, {
            if (isFragmentNotActive()) {
                return@loadRankingNavDetail
            }
            loadingView.hideLoadingView()
            // A null or empty video list shows the no-data message and leaves the adapter as it
            // was.
            if (null == it.videos || it.videos.isEmpty()) {
                loadingView.showMessage(getString(R.string.no_data))
                return@loadRankingNavDetail
            }
            rankingAdapter.setList(it.videos)
        }, {
            if (isFragmentNotActive()) {
                return@loadRankingNavDetail
            }
            loadingView.hideLoadingView()
            loadingView.showError(it, getString(R.string.retry), {
                loadingView.run {
                    showLoadingView()
                    // The loading view stays visible for the 500 ms before the request is sent
                    // again.
                    postDelayed({ doHttpTabData() }, 500)
                }
            })
        })
    }

    override fun bindEvent() {
        super.bindEvent()
        rankingAdapter.setOnItemClickListener { adapter, view, position ->
            val commonVideoEntity = rankingAdapter.data.get(position)
            // Category 16 opens the skits player with id, name and cover; every other id passes
            // only the video id.
            if (genreId == 16) {
                VideoPlayerSkitsActivity.start(
                    requireContext(),
                    commonVideoEntity.id,
                    commonVideoEntity.name,
                    commonVideoEntity.pic
                )
            } else {
                VideoPlayerActivity.start(requireContext(), commonVideoEntity.id)
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        //销毁视图时清空列表数据
        rankingAdapter.setList(ArrayList<CommonVideoEntity>())
    }
}
