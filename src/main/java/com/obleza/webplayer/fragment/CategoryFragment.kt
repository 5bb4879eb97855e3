/*
 * Shows a category browsing screen with a horizontal genre strip, a two-row tag and year filter
 * view, and a paged grid of results. On start it checks the activity-scoped view model's tag cache
 * for the current genre. On a miss it runs the full chain: genres, then that genre's tags, then
 * the first result page. On a hit it rebuilds the filters and loads results directly. Genre clicks
 * and filter changes reset the page counter and clear the grid before fetching again. The
 * load-more footer fetches the next page with the same genre, tag and year ids.
 */
package com.obleza.webplayer.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.ResourceIds.StyleIds
import com.obleza.webplayer.VideoPlayerActivity
import com.obleza.webplayer.adapter.CategoryListAdapter
import com.obleza.webplayer.adapter.CategorySearchTagItemAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.network.response.CategorySearchResponse
import com.obleza.webplayer.network.response.CategorySearchTagResponse
import com.obleza.webplayer.tools.WrapGridLayoutManager
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.CategorySearchTagView
import com.obleza.webplayer.widget.LoadingView
import widget.LoadMoreFooterView
import viewmodel.CategoryViewModel

class CategoryFragment : BaseFragment() {

    /**
     * Running sum of every scroll dy, so it is positive whenever the grid sits below its top. It
     * is reset to 0 when the back-to-top view is clicked.
     */
    private var distanceY = 0
    /**
     * Next page to request. It starts at 1, returns to 1 on any genre or filter change, and
     * advances only after a response that carries a next link.
     */
    private var page = 1

    /**
     * The starting value 2 is used only for the first cache lookup in init. A cache miss replaces
     * it with the first loaded genre's id.
     */
    private var classesId = 2
    private var tagId = 0
    private var yearId = 0

    private var tagIndex = 0
    private var yearIndex = 1


    private lateinit var layoutTop: View
    private lateinit var loadingView: LoadingView
    private lateinit var categoryRecycler: RecyclerView
    private lateinit var classesRecycler: RecyclerView
    private lateinit var searchKeyView: CategorySearchTagView


    private val categoryAdapter by lazy { CategoryListAdapter(arrayListOf()) }
    private val classesAdapter by lazy { CategorySearchTagItemAdapter(arrayListOf()) }
    /**
     * Created from the activity's viewModelStore, so its state, including tagCache, is shared
     * across the activity and outlives this fragment's views.
     */
    private val viewModel by lazy {
        getViewModel(requireActivity().viewModelStore, CategoryViewModel::class.java)
    }

    override fun layoutView(inflater: LayoutInflater, group: ViewGroup?): View {
        return inflater.inflate(LayoutResIds.fragment_category, group, false)
    }

    /**
     * On a cache hit, the genre strip is refreshed afterwards so the entry matching classesId is
     * marked selected. Its failure callback is empty, which leaves the strip as it was.
     */
    override fun init(bundle: Bundle?) {
        super.init(bundle)
        val searchResponseList = viewModel.tagCache.value?.get(classesId)
        if (searchResponseList == null) {
            loadingView.showLoading()
            doGenreList()
        } else {
            page = 1
            initSearchTag(searchResponseList)
            doHttpGetSearchResult()
            viewModel.getGenreList(
                {
                    // Each network callback first returns if the fragment is no longer active, so
                    // late responses never touch views.
                    if (isFragmentNotActive()) return@getGenreList
                    it.forEach { genre -> genre.isSelected = genre.id == classesId }
                    classesAdapter.setList(it)
                },
                { }
            )
        }
    }

    /**
     * first() needs at least one genre; an empty list would throw. The first genre becomes current
     * before its tags are requested.
     */
    private fun doGenreList() {
        viewModel.getGenreList(
            {
                if (isFragmentNotActive()) return@getGenreList
                classesId = it.first().id
                classesAdapter.setList(it)
                doHttpCategorySearchTag()
            },
            {
                if (isFragmentNotActive()) return@getGenreList
                // Retry shows the loading state, waits 500 ms, then repeats the whole request. A
                // new failure installs a fresh retry action.
                loadingView.showError(getString(StyleIds.load_failed), getString(StyleIds.retry)){
                    loadingView.showLoading()
                    loadingView.postDelayed({
                        doGenreList()
                    }, 500)
                }
            }
        )
    }

    /**
     * On success the filter view is built and its default selections fill tagId and yearId before
     * the results request. This order is required because that request reads those ids.
     */
    private fun doHttpCategorySearchTag() {
        viewModel.getCategoryTag(
            classesId,
            {
                if (isFragmentNotActive()) return@getCategoryTag
                initSearchTag(it)
                doHttpGetSearchResult()
            }, {
                if (isFragmentNotActive()) return@getCategoryTag
                loadingView.hideLoadingView()
                loadingView.showError(it, getString(StyleIds.retry)){
                    loadingView.showLoading()
                    loadingView.postDelayed({
                        doHttpCategorySearchTag()
                    }, 500)
                }
            }
        )
    }

    /**
     * Uses whatever classesId, tagId, yearId and page hold at call time. On success the rows are
     * appended, not replaced, so callers that change filters must clear the grid first.
     */
    private fun doHttpGetSearchResult() {
        viewModel.getCategoryList(
            classesId,
            tagId,
            yearId,
            page,
            {
                if (isFragmentNotActive()) return@getCategoryList
                loadingView.hideLoadingView()
                if (it.results.isNullOrEmpty()) {
                    loadingView.showMessage(getString(StyleIds.no_data))
                    categoryAdapter.loadMoreModule.loadMoreEnd(true)
                } else {
                    categoryAdapter.addData(it.results)
                    // An empty next link marks the last page. The true flag hides the end footer
                    // while fewer than 10 items are shown in total. For example, 7 items means no
                    // footer; 25 items shows the end-of-list footer.
                    if (TextUtils.isEmpty(it.next)) {
                        categoryAdapter.loadMoreModule.loadMoreEnd(categoryAdapter.data.size < 10)
                    } else {
                        // The page only advances when the server reports another page, so a failed
                        // load-more retries the same page number.
                        page++
                        categoryAdapter.loadMoreModule.isAutoLoadMore = true
                        categoryAdapter.loadMoreModule.loadMoreComplete()
                    }
                }
            },
            {
                if (isFragmentNotActive()) return@getCategoryList
                loadingView.hideLoadingView()
                // With nothing on screen, a failure shows the no-data message. Otherwise the
                // footer switches to its failed state, and tapping it calls the load-more listener
                // again.
                if (categoryAdapter.data.isEmpty()) {
                    loadingView.showMessage(getString(StyleIds.no_data))
                } else {
                    categoryAdapter.loadMoreModule.loadMoreFail()
                }
            },
        )
    }

    /**
     * Selects the first tag, and the second year when there are at least two years, otherwise the
     * first. For example, 3 years gives index 1 and 1 year gives index 0. Null or empty lists
     * leave tagId or yearId at their previous values.
     */
    private fun initSearchTag(it: CategorySearchResponse) {
        it.tags?.forEachIndexed { index, categorySearchTagResponse ->
            categorySearchTagResponse.isSelected = index == 0
            if (index == 0) {
                tagId = categorySearchTagResponse.id
            }
        }
        val yearsIndex = if ((it.years?.size ?: 0) >= 2) 1 else 0
        it.years?.forEachIndexed { index, categorySearchTagResponse ->
            categorySearchTagResponse.isSelected = index == yearsIndex
            if (index == yearsIndex) {
                yearId = categorySearchTagResponse.id
            }
        }
        setCategoryListHeader(it)
    }

    private fun setCategoryListHeader(it: CategorySearchResponse) {
        val tagsCache = CommonVideoEntity()
        // Row order matters: the selection callback reads row 0 as tags and row 1 as years.
        val tabList = arrayListOf<ArrayList<CategorySearchTagResponse>>().apply {
            add(it.tags)
            add(it.years)
        }
        searchKeyView.showTabs(tabList)
        tagsCache.categoryAdapterSearchTag = tabList
    }

    override fun bindEvent() {
        super.bindEvent()
        // page was already advanced by the previous successful response, so this fetches the next
        // page.
        categoryAdapter.loadMoreModule.setOnLoadMoreListener {
            doHttpGetSearchResult()
        }
        categoryAdapter.setOnItemClickListener { _, _, position ->
            VideoPlayerActivity.start(requireContext(), categoryAdapter.data[position].id)
        }
        classesAdapter.setOnItemClickListener { _, _, index ->
            val lastIndex = classesAdapter.data.indexOfFirst { it.isSelected }
            // Ignores taps when no genre is marked selected or the tapped genre is already
            // current.
            if (lastIndex == -1 || lastIndex == index) return@setOnItemClickListener
            val tabList =
                viewModel.tagCache.value?.get(classesId)
            tagIndex = tabList?.tags?.indexOfFirst { it.isSelected } ?: 0
            yearIndex = tabList?.years?.indexOfFirst { it.isSelected } ?: 0

            classesAdapter.data[lastIndex].isSelected = false
            classesAdapter.notifyItemChanged(lastIndex)
            classesAdapter.data[index].isSelected = true
            classesAdapter.notifyItemChanged(index)

            // Resets paging, clears the grid and shows loading. Requesting the new genre's tags
            // then reselects the default filters and reloads page 1.
            page = 1
            classesId = classesAdapter.data[index].id
            categoryAdapter.setList(arrayListOf())
            loadingView.showLoading()
            doHttpCategorySearchTag()
        }
        searchKeyView.setOnCategoryTagSelectedCallback(object : CategorySearchTagView.OnTagSelectedCallback {
            override fun onTabSelected(tabList: ArrayList<ArrayList<CategorySearchTagResponse>>) {
                // Returns -1 when a row has nothing selected.
                tagIndex = tabList[0].indexOfFirst { it.isSelected }
                yearIndex = tabList[1].indexOfFirst { it.isSelected }
                page = 1
                categoryAdapter.setList(arrayListOf())
                loadingView.showLoading()
                // If a row has no selected item, its id keeps its previous value.
                tabList[0].find { it.isSelected }?.run { tagId = id }
                tabList[1].find { it.isSelected }?.run { yearId = id }
                doHttpGetSearchResult()
            }
        })
    }

    override fun initView(rootView: View) {
        super.initView(rootView)
        layoutTop = rootView.findViewById(IdIds.layout_top)
        loadingView = rootView.findViewById(IdIds.loading_view)
        categoryRecycler = rootView.findViewById(IdIds.category_recycler)
        classesRecycler = rootView.findViewById(IdIds.classes_recycler)
        searchKeyView = rootView.findViewById(IdIds.search_key_view)

        // The hosting activity must be a BaseActivity, or this cast throws.
        val columnCount = (requireActivity() as BaseActivity).getGridColumnCount()
        categoryRecycler.layoutManager = WrapGridLayoutManager(requireContext(), columnCount)
        categoryAdapter.loadMoreModule.loadMoreView = LoadMoreFooterView()
        // Stops load-more from firing when the first page does not fill the screen.
        categoryAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        categoryRecycler.adapter = categoryAdapter
        categoryRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // For example, scrolling down 300 and back up 300 returns distanceY to 0, which
                // hides the back-to-top view again.
                distanceY += dy
                layoutTop.visibility = if (distanceY > 0) View.VISIBLE else View.GONE
            }
        })
        layoutTop.setOnClickListener { _ ->
            categoryRecycler.scrollToPosition(0)
            distanceY = 0
            layoutTop.visibility = View.GONE
        }
        classesRecycler.layoutManager = WrapLinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL)
        classesRecycler.adapter = classesAdapter
    }
}
