/*
 * Shows a paged, filterable grid of videos for the one genre passed in by intent. initData reads
 * the genre, then loadTabs fetches the category and year tags. applyFilterData pre-selects one tag
 * of each kind and stores their ids, and only then does loadVideos request a page, so the tag
 * request must succeed before any list is fetched. Each page of results is added to the adapter,
 * and page advances while the response carries a next link. Picking new tags resets page to 1,
 * clears the list and reloads it, and the network callbacks return early once isActivityGone
 * reports true.
 */
package com.obleza.webplayer

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.adapter.CategoryListAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.network.response.CategorySearchResponse
import com.obleza.webplayer.network.response.CategorySearchResultResponse
import com.obleza.webplayer.network.response.CategorySearchTagResponse
import com.obleza.webplayer.network.response.GenreResponse
import com.obleza.webplayer.tools.WrapGridLayoutManager
import com.obleza.webplayer.widget.CategorySearchTagView
import com.obleza.webplayer.widget.HeaderView
import com.obleza.webplayer.widget.LoadingView
import viewmodel.CategoryViewModel
import widget.LoadMoreFooterView
import java.util.Calendar

class OverseasDramasActivity : BaseActivity() {
    /**
     * Next page to request: it starts at 1, rises only after a page that has a next link, and goes
     * back to 1 when the filter changes.
     */
    private var page = 1

    private var categoryId = 0
    private var yearId = 0
    /**
     * Replaced by the intent's genre_id in initData before any request; if the intent has no
     * usable genre, no request is made at all.
     */
    private var genreId = 2

    private lateinit var header: HeaderView
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingView: LoadingView
    private lateinit var layoutTop: View
    private lateinit var searchKeyView: CategorySearchTagView

    /**
     * Signed sum of the dy values seen since the last back-to-top click.
     */
    private var scrollY = 0

    private val viewModel: CategoryViewModel by lazy {
        createViewModel()
    }

    private val adapter: CategoryListAdapter by lazy {
        createAdapter()
    }

    private fun createAdapter(): CategoryListAdapter {
        return CategoryListAdapter(ArrayList())
    }

    private fun createViewModel(): CategoryViewModel {
        return getViewModel(CategoryViewModel::class.java)
    }

    private fun loadTabs() {
        viewModel.getCategoryTag(genreId, { response ->
            onTabListLoaded(response)
        }) { message ->
            onTabListError(message)
        }
    }

    private fun onTabListLoaded(response: CategorySearchResponse) {
        if (isActivityGone()) {
            return
        }

        applyFilterData(response)

        loadVideos()
    }

    private fun onTabListError(message: String) {
        if (isActivityGone()) {
            return
        }
        val retry = getString(R.string.retry)
        loadingView.showError(message, retry) {
            onRetryClick(it)
        }
    }

    private fun onRetryClick(view: View?) {
        loadingView.showLoading()
        // Retries the tag request, not the video list, after half a second, because the list is
        // only requested once the tags have loaded.
        loadingView.postDelayed({ loadTabs() }, 500L)
    }

    private fun loadVideos() {
        viewModel.getCategoryList(genreId, categoryId, yearId, page, {
            onVideoListLoaded(it)
        }) {
            onVideoListError(it)
        }
    }

    private fun onVideoListError(message: String) {
        if (isActivityGone()) {
            return
        }

        loadingView.hideLoadingView()

        // An empty adapter means the first page failed, so a message replaces the grid; otherwise
        // the load-more footer shows a failure for that page.
        if (adapter.data.isEmpty()) {
            loadingView.showMessage(getString(R.string.no_data))
        } else {
            adapter.loadMoreModule.loadMoreFail()
        }
    }

    private fun onVideoListLoaded(response: CategorySearchResultResponse.AlbumResponse) {
        if (isActivityGone()) {
            return
        }

        loadingView.hideLoadingView()

        val list = response.results
        // An empty page ends paging without advancing page, and shows the no-data message only if
        // nothing was loaded before.
        if (list.isNullOrEmpty()) {
            if (adapter.data.isEmpty()) {
                loadingView.showMessage(getString(R.string.no_data))
            }
            adapter.loadMoreModule.loadMoreEnd(true)
            return
        }

        // The first page replaces the list and later pages are appended.
        if (adapter.data.isEmpty()) {
            adapter.setList(list)
        } else {
            adapter.addData(list)
        }

        // A missing next link marks the last page; loadMoreEnd gets true while fewer than 10 items
        // are shown in total, e.g. 7 items pass true and 25 pass false.
        if (TextUtils.isEmpty(response.next)) {
            adapter.loadMoreModule.loadMoreEnd(adapter.data.size < 10)
        } else {
            // Only advanced when more pages exist, so a failed load-more requests the same page
            // again.
            page++
            adapter.loadMoreModule.loadMoreComplete()
        }
    }

    override fun initListeners() {
        super.initListeners()

        adapter.loadMoreModule.setOnLoadMoreListener {
            loadVideos()
        }

        adapter.setOnItemClickListener { _, _, position ->
            val video = adapter.data[position] as CommonVideoEntity
            // Genre 18 is played in the skits player
            if (genreId == 18) {
                VideoPlayerSkitsActivity.start(this, video.id, video.name, video.pic)
            } else {
                VideoPlayerActivity.start(this, video.id)
            }
        }

        // Show the back-to-top button once the list has been scrolled
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Because dy is signed, scrolling back up until the sum is 1 or less hides the
                // button again.
                scrollY += dy
                layoutTop.visibility = if (scrollY > 1) View.VISIBLE else View.GONE
            }
        })

        layoutTop.setOnClickListener {
            recyclerView.scrollToPosition(0)
            scrollY = 0
            layoutTop.visibility = View.GONE
        }

        searchKeyView.setOnCategoryTagSelectedCallback(object :
            CategorySearchTagView.OnTagSelectedCallback {
            override fun onTabSelected(tabList: ArrayList<ArrayList<CategorySearchTagResponse>>) {
                // Index 0 holds category tags and index 1 holds year tags, in the order
                // showFilterTags built them; a list with no selected tag maps to id 0.
                categoryId = tabList[0].find { it.isSelected }?.id ?: 0
                yearId = tabList[1].find { it.isSelected }?.id ?: 0

                // The list is cleared first so that onVideoListLoaded sees an empty adapter, calls
                // setList and can show the no-data message.
                page = 1
                adapter.setList(ArrayList())
                loadingView.showLoading()
                loadVideos()
            }
        })
    }

    private fun applyFilterData(response: CategorySearchResponse) {
        // Selects the first category tag; with no tags, categoryId becomes 0.
        response.tags.firstOrNull()?.isSelected = true
        categoryId = response.tags.firstOrNull()?.id ?: 0

        // Pre-select the year tag of the current year, else the first one
        val year = Calendar.getInstance().get(Calendar.YEAR)
        response.years.forEach {
            try {
                val name = it.name
                // Names that do not parse as whole numbers are never selected, e.g. with the
                // current year 2024, names "2025" and "2024" select only the second.
                val nameYear = if (TextUtils.isEmpty(name)) null else name.toIntOrNull()
                it.isSelected = nameYear != null && nameYear == year
            } catch (e: Exception) {
                e.printStackTrace()
                it.isSelected = false
            }
        }

        if (response.years.none { it.isSelected }) {
            response.years.firstOrNull()?.isSelected = true
        }

        // Reads back whichever year ended up selected, or 0 when there are no years.
        yearId = response.years.firstOrNull { it.isSelected }?.id ?: 0

        showFilterTags(response)
    }

    private fun showFilterTags(response: CategorySearchResponse) {
        val entity = CommonVideoEntity()
        // Categories go first and years second; onTabSelected relies on this order.
        val tabList = ArrayList<ArrayList<CategorySearchTagResponse>>()
        tabList.add(response.tags)
        tabList.add(response.years)

        entity.categoryAdapterSearchTag = tabList
        searchKeyView.showTabs(tabList)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_overseas_dramas
    }

    companion object {
        private const val GenreIntent = "genre_intent"

        fun start(context: Context, genre: GenreResponse) {
            val intent = Intent(context, OverseasDramasActivity::class.java)
            intent.putExtra(GenreIntent, genre)
            context.startActivity(intent)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)

        // The typed getParcelableExtra overload exists only from API 33, so older versions use the
        // untyped form.
        val genre =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getParcelableExtra(GenreIntent, GenreResponse::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra<GenreResponse>(GenreIntent)
            }
        // A missing genre or a negative genre_id ends setup with a no-data message and sends no
        // request.
        if (genre == null || genre.genre_id < 0) {
            val message = getString(R.string.no_data)
            loadingView.showMessage(message)
            return
        }

        genreId = genre.genre_id
        header.setTitle(genre.name)
        loadingView.showLoading()
        loadTabs()
    }

    override fun initViews() {
        super.initViews()
        header = findViewById(R.id.overseas_header)
        recyclerView = findViewById(R.id.overseas_recycler)
        loadingView = findViewById(R.id.overseas_loading)
        layoutTop = findViewById(R.id.overseas_layout_top)
        searchKeyView = findViewById(R.id.overseas_search_key_view)
        // Three-column grid.
        recyclerView.layoutManager = WrapGridLayoutManager(this, 3)

        adapter.loadMoreModule.loadMoreView = LoadMoreFooterView()
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        recyclerView.adapter = adapter
    }
}
