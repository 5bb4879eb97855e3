/*
 * Shows paged search results for a keyword taken from the arguments or set later through
 * searchResult. Each request copies searchGeneration, and searchResult increments it, so answers
 * that arrive for an older keyword are dropped. The first page replaces the list, later pages
 * requested by the adapter's load-more module are appended, and page advances only when the server
 * reports a next page. Errors offer a full retry while the list is empty and a load-more failure
 * otherwise. A result flagged for verification posts RestartAppEvent and finishes the host
 * activity.
 */
package com.obleza.webplayer.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.R
import com.obleza.webplayer.VideoPlayerActivity
import com.obleza.webplayer.VideoPlayerSkitsActivity
import com.obleza.webplayer.adapter.SearchResultAdapter
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.event.RestartAppEvent
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.LoadingView
import org.greenrobot.eventbus.EventBus
import viewmodel.SearchViewModel

/**
 * 描述:搜索结果
 */
class SearchResultFragment : BaseFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingView: LoadingView
    /**
     * The page number the next request asks for; reset to 1 for each new keyword.
     */
    private var page = 1
    private var searchGeneration = 0
    private val searchResultAdapter: SearchResultAdapter by lazy {
        SearchResultAdapter(ArrayList())
    }
    /**
     * Asserted non-null with !! in doHttpSearchResult; init returns before any request when it is
     * null or empty.
     */
    private var searchKeyWord: String? = null
    private val viewModel: SearchViewModel by lazy {
        getViewModel(
            requireActivity().viewModelStore,
            SearchViewModel::class.java
        )
    }

    override fun bindEvent() {
        super.bindEvent()
        // Load-more asks for whatever page currently holds, so page must already be advanced by
        // the last success.
        searchResultAdapter.loadMoreModule.setOnLoadMoreListener { doHttpSearchResult() }
        searchResultAdapter.setOnItemClickListener { adapter, view, position ->
            val searchItem = searchResultAdapter.getItem(position)
            // Category 18 opens the skits player with id, name and cover; all other categories
            // pass only the id.
            if (searchItem.category == 18) {
                VideoPlayerSkitsActivity.start(
                    requireContext(),
                    searchItem.id,
                    searchItem.name,
                    searchItem.pic
                )
            } else {
                VideoPlayerActivity.start(requireContext(), searchItem.id)
            }
        }
    }

    override fun init(bundle: Bundle?) {
        super.init(bundle)
        searchKeyWord = arguments?.getString("SearchKey")
        // True for both null and "", so either shows the message and skips the request.
        if (TextUtils.isEmpty(searchKeyWord)) {
            loadingView.showMessage("当前未搜索到您需要的内容！")
            return
        }
        page = 1
        loadingView.showLoadingView()
        doHttpSearchResult()
    }

    override fun layoutView(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_search_result, group, false)
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        recyclerView = rootView.findViewById(R.id.search_result_recycler_view)
        loadingView = rootView.findViewById(R.id.search_result_loading_view)
        recyclerView.layoutManager = WrapLinearLayoutManager(requireContext())
        recyclerView.adapter = searchResultAdapter
        // Load-more does not fire on its own when the first page does not fill the screen.
        searchResultAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    private fun doHttpSearchResult() {
        // Snapshot compared in both callbacks; if searchResult ran meanwhile the counters differ
        // and the response is ignored.
        val generation = searchGeneration
        viewModel.getSearchResult(searchKeyWord!!, page, {
            if (isFragmentNotActive() || generation != searchGeneration) {
                return@getSearchResult
            }
            loadingView.hideLoadingView()
            if (it.isVerifyApp()) {//需要验证时发送重启事件并关闭当前页面
                EventBus.getDefault().post(RestartAppEvent())
                requireActivity().finish()
                return@getSearchResult
            }
            // An empty page means no results when nothing is listed yet, otherwise the end of the
            // result set.
            if (it.getResults().isNullOrEmpty()) {
                if (searchResultAdapter.data.isEmpty()) {
                    loadingView.showMessage(getString(R.string.no_data))
                } else {
                    searchResultAdapter.loadMoreModule.loadMoreEnd()
                }
                return@getSearchResult
            }

            // A fresh keyword starts from an empty adapter, so its first page replaces the list
            // and later pages append.
            if (searchResultAdapter.data.isEmpty()) {
                searchResultAdapter.setList(it.getResults())
            } else {
                searchResultAdapter.addData(it.getResults()!!)
            }
            if (TextUtils.isEmpty(it.getNext())) { //为 null 或者 是 "" 都判断true
                // Passes true when fewer than 6 items are listed, for example 4 results with no
                // next page, which in this load-more module hides the end footer for short lists.
                searchResultAdapter.loadMoreModule.loadMoreEnd(searchResultAdapter.data.size < 6)
            } else {
                page++
                searchResultAdapter.loadMoreModule.loadMoreComplete()
            }
        }, {
            if (isFragmentNotActive() || generation != searchGeneration) {
                return@getSearchResult
            }
            loadingView.hideLoadingView()
            // With nothing listed, a full-screen error with retry is shown; with items already
            // listed, only the load-more footer shows the failure.
            if (searchResultAdapter.data.isEmpty()) {
                loadingView.showError(it, getString(R.string.retry), {
                    loadingView.run {
                        showLoadingView()
                        postDelayed({ doHttpSearchResult() }, 500)
                    }
                })
            } else {
                searchResultAdapter.loadMoreModule.loadMoreFail()
            }

        })
    }

    /**
     * Called from outside to search again; the same keyword as the current one is ignored.
     */
    fun searchResult(key: String) {
        if (searchKeyWord == key) {//关键词未变化时不重复搜索
            return
        }
        page = 1
        searchKeyWord = key
        // Makes any request still in flight for the old keyword stale.
        searchGeneration++
        searchResultAdapter.data.clear()
        // The list is cleared in place, then handed back to setList so the view shows the empty
        // list before the new request.
        searchResultAdapter.setList(searchResultAdapter.data)
        loadingView.showLoadingView()
        doHttpSearchResult()
    }


}
