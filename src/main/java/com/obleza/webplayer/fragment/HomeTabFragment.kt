/*
 * Shows one genre tab's recommended videos in a grid, fetched page by page through
 * MainViewModel.doHttpRecommend. The genre id comes from the fragment arguments. The page and
 * version fields form a paging cursor that each successful response moves forward through its
 * nextVersion. The first page loads in onResume whenever the adapter is empty, and later pages
 * load through the adapter's load-more listener. onDestroyView empties the adapter, so the next
 * onResume reloads from page 1.
 */
package com.obleza.webplayer.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.obleza.webplayer.R
import com.obleza.webplayer.SpecialTopicActivity
import com.obleza.webplayer.VideoPlayerActivity
import com.obleza.webplayer.adapter.HomeTabAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.tools.WrapGridLayoutManager
import com.obleza.webplayer.widget.LoadingView
import app.tools.AppHelper
import viewmodel.MainViewModel

class HomeTabFragment : BaseFragment() {

  private lateinit var loadingView: LoadingView
  private lateinit var homeTabRecycler: RecyclerView
  private lateinit var refreshLayout: SmartRefreshLayout
  /**
   * Paging cursor sent with every request; after each page that is not the last, it is replaced by
   * the response's nextVersion.
   */
  private var version: Long = 0L
  /**
   * Starts at 1 and goes up by one after each page whose nextVersion is not -1.
   */
  private var page = 1
  /**
   * Stays -1 when no tab id argument was passed.
   */
  private var genreId: Long = -1L

  /**
   * Created lazily on the fragment instance rather than the view, so it outlives view recreation;
   * onDestroyView empties it.
   */
  private val tabAdapter: HomeTabAdapter by lazy { HomeTabAdapter(ArrayList()) }

  /**
   * Scoped to the activity's viewModelStore, so the activity and any other fragment using that
   * store get this same instance.
   */
  private val viewModel: MainViewModel by lazy {
    getViewModel(requireActivity().viewModelStore, MainViewModel::class.java)
  }

  override fun init(bundle: Bundle?) {
    super.init(bundle)
    genreId = arguments?.getLong(BUNDLE_TAB_ID) ?: -1L
    // Takes the av entry whose id equals genreId and parses its version; a missing limit record, a
    // missing entry or a non-numeric string each yield 0, e.g. "12" gives 12 and "abc" gives 0.
    version = WebPlayerRoomUtils.getInstance().limitDao.limit?.av?.firstOrNull { it.id == genreId }?.version?.toLongOrNull() ?: 0L
  }

  override fun layoutView(inflater: LayoutInflater, group: ViewGroup?): View {
    return inflater.inflate(R.layout.fragment_home_tab, group, false)
  }

  override fun initView(rootView: View) {
    super.initView(rootView)
    loadingView = rootView.findViewById(R.id.loading_view)
    homeTabRecycler = rootView.findViewById(R.id.rv_home_tab)
    refreshLayout = rootView.findViewById(R.id.refresh_layout)

    // With spanCount 3, items of view type 2 sit three to a row and every other type fills a whole
    // row.
    val spanCount = (requireActivity() as BaseActivity).getGridColumnCount()
    val spanLayoutManager = WrapGridLayoutManager(requireContext(), spanCount)
    spanLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      override fun getSpanSize(position: Int): Int {
        // 类型为 2 的条目只占一列，其余占满整行
        val isListType = homeTabRecycler.adapter?.getItemViewType(position) == 2
        return if (isListType) 1 else spanCount
      }
    }
    homeTabRecycler.layoutManager = spanLayoutManager
    homeTabRecycler.adapter = tabAdapter
    // 禁用 Item 动画
    homeTabRecycler.itemAnimator = null
    // Pull refresh and the layout's own load-more are both off; paging runs only through the
    // adapter's loadMoreModule.
    refreshLayout.setEnableRefresh(false)
    refreshLayout.setEnableLoadMore(false)
  }

  override fun bindEvent() {
    super.bindEvent()
    tabAdapter.setOnItemChildClickListener { _, view, position ->
      val videoPlayerEntity = tabAdapter.data[position] as CommonVideoEntity
      when (view.id) {
        R.id.cl_image -> {
          SpecialTopicActivity.start(requireContext(), videoPlayerEntity.id, videoPlayerEntity.version, videoPlayerEntity.name)
        }
      }
    }
    tabAdapter.setOnItemClickListener { _, _, position ->
      val videoPlayerEntity = tabAdapter.data[position] as CommonVideoEntity
      // A null or empty url opens the in-app player by id; any other url is opened through
      // AppHelper.
      if (TextUtils.isEmpty(videoPlayerEntity.url)) {
        VideoPlayerActivity.start(requireContext(), videoPlayerEntity.id)
        // 延迟 300 毫秒后刷新该条目
        loadingView.postDelayed({ tabAdapter.notifyItemChanged(position) }, 300)
      } else {
        AppHelper.openUrl(videoPlayerEntity.url!!)
      }
    }
    tabAdapter.loadMoreModule.setOnLoadMoreListener {
      loadMoreRecommend()
    }
  }

  override fun onResume() {
    super.onResume()
    // The load runs only on an empty list, so a list that still has data keeps its items and
    // position.
    if (tabAdapter.data.isEmpty()) {
      page = 1
      version = getFirstTabVersion()
      loadingView.showLoading()
      doHttpGetRecommend()
    }
  }

  private fun getFirstTabVersion(): Long {
    return WebPlayerRoomUtils.getInstance().limitDao.limit?.av?.firstOrNull { it.id == genreId }?.version?.toLongOrNull() ?: 0L
  }

  /**
   * Reuses the page and version left by the last success. An empty page or a nextVersion of -1
   * ends paging with loadMoreEnd(true), and only other pages move the cursor forward.
   */
  private fun loadMoreRecommend() {
    viewModel.doHttpRecommend(genreId, page, version, { recommendResponse ->
      if (isFragmentNotActive()) return@doHttpRecommend
      val datas = recommendResponse.datas
      if (datas.isNullOrEmpty()) {
        tabAdapter.loadMoreModule.loadMoreEnd(true)
      } else {
        tabAdapter.addData(datas)
        if (recommendResponse.nextVersion == -1L) {
          tabAdapter.loadMoreModule.loadMoreEnd(true)
        } else {
          tabAdapter.loadMoreModule.loadMoreComplete()
          version = recommendResponse.nextVersion
          page++
        }
      }
    }, {
      if (isFragmentNotActive()) return@doHttpRecommend
      // On failure, paging ends if the privacy flag is accepted; otherwise it is marked as failed.
      if (BaseApplication.isPrivacyAccepted) {
        tabAdapter.loadMoreModule.loadMoreEnd()
      } else {
        tabAdapter.loadMoreModule.loadMoreFail()
      }
    })
  }

  private fun doHttpGetRecommend() {
    // Overwrites the version set in onResume with the value the view model holds for this genre.
    version = viewModel.getApiVersionById(genreId)
    viewModel.doHttpRecommend(genreId, page, version, { recommendResponse ->
      if (isFragmentNotActive()) return@doHttpRecommend
      loadingView.hideLoadingView()
      val datas = recommendResponse.datas
      if (datas.isNullOrEmpty()) {
        // An empty result shows the no-data message only when nothing is listed yet.
        if (tabAdapter.data.isEmpty()) {
          loadingView.showMessage(getString(R.string.no_data))
        } else {
          tabAdapter.loadMoreModule.loadMoreFail()
        }
      } else {
        // setList replaces the data instead of appending, so a repeated first load leaves no
        // duplicates.
        tabAdapter.setList(datas)
        if (recommendResponse.nextVersion == -1L) {
          tabAdapter.loadMoreModule.loadMoreEnd()
        } else {
          page++
          version = recommendResponse.nextVersion
        }
      }
    }, { errorString ->
      if (isFragmentNotActive()) return@doHttpRecommend
      loadingView.hideLoadingView()
      // With no items, the error text and a retry button are shown; with items, the list stays and
      // only load-more is marked failed.
      if (tabAdapter.data.isEmpty()) {
        loadingView.showError(errorString ?: getString(R.string.unknown_error), getString(R.string.retry)) {
          loadingView.showLoading()
          // 延迟 500 毫秒后，页面仍处于活动状态时重新请求
          loadingView.postDelayed({
            if (isFragmentNotActive()) return@postDelayed
            doHttpGetRecommend()
          }, 500)
        }
      } else {
        tabAdapter.loadMoreModule.loadMoreFail()
      }
    })
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The emptied list is what makes onResume reload after the view is recreated.
    tabAdapter.setList(ArrayList())
  }

  companion object {

    const val BUNDLE_TAB_ID = "tabId"

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HomeTabFragment.
     */
    fun newInstance(id: Long): HomeTabFragment {
      // The id travels in the arguments bundle, which init reads back into genreId.
      val fragment = HomeTabFragment()
      val args = Bundle()
      args.putLong(BUNDLE_TAB_ID, id)
      fragment.arguments = args
      return fragment
    }
  }
}
