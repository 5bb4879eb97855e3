/*
 * Shows a grid of videos for one special topic. The launcher puts the topic id, name and version
 * into the intent. initData reads them back and asks SpecialTopicListFetcher for the list. The
 * results fill a CategoryListAdapter, and tapping an item opens VideoPlayerActivity. initData uses
 * the lateinit views bound in initViews, so initViews has to run first.
 */
package com.obleza.webplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.obleza.webplayer.adapter.CategoryListAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.tools.WrapGridLayoutManager
import com.obleza.webplayer.widget.HeaderView
import com.obleza.webplayer.widget.LoadingView
import viewmodel.SpecialTopicListFetcher

class SpecialTopicActivity : BaseActivity() {
    /**
     * Created with an empty list. Rows arrive later through setList in loadTopic.
     */
    private val adapter by lazy {
        createAdapter()
    }
    private val viewModel by lazy {
        createViewModel()
    }
    private lateinit var specialTopicRecycler: RecyclerView
    private lateinit var loadingView: LoadingView
    private lateinit var headerView: HeaderView
    private fun createAdapter(): CategoryListAdapter {
        return CategoryListAdapter(
            java.util.ArrayList()
        )
    }

    private fun createViewModel(): SpecialTopicListFetcher {
        return getViewModel(SpecialTopicListFetcher::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_special_topic
    }

    /**
     * The Bundle parameter is not read. All input comes from the launching intent.
     */
    override fun initData(volumeId: Bundle?) {
        // A missing extra defaults to 0. A topic id of 0 or below shows the no-data message and
        // returns before the title is set or any request is made.
        val videoId = getIntent()?.getLongExtra(
            EXTRA_TOPIC_ID, 0
        )?: 0L
        if (videoId <= 0) {
            loadingView.showMessage(
                getString(R.string.no_data)
            )
            return
        }
        // A null name becomes an empty title.
        var videoTitle = getIntent()?.getStringExtra(EXTRA_TOPIC_NAME)?:""
        headerView.setTitle(videoTitle)

        // The version extra, defaulting to 0, is passed on as catId.
        val catId = getIntent()?.getIntExtra(EXTRA_TOPIC_VERSION, 0)?:0
        loadingView.showLoading()
        loadTopic(
            videoId,
            catId
        )
    }

    override fun initViews() {
        super.initViews()
        headerView = findViewById(
            R.id.special_topic_header
        )
        loadingView = findViewById(
            R.id.special_topic_loading
        )

        specialTopicRecycler = findViewById(
            R.id.special_topic_recycler
        )
        specialTopicRecycler.apply {
            layoutManager = WrapGridLayoutManager(
                this@SpecialTopicActivity,
                getGridColumnCount()
            )
            setHasFixedSize(
                true
            )
            adapter = this@SpecialTopicActivity.adapter
        }
    }

    override fun initListeners() {
        super.initListeners()
        // position indexes adapter.data. The cast throws if an item is not a CommonVideoEntity.
        adapter.setOnItemClickListener { _, _, position ->
            onItemClick(
                position
            )
        }
    }

    private fun onItemClick(
        position: Int
    ) {
        VideoPlayerActivity.start(
            this,
            (adapter.data[position] as CommonVideoEntity).id
        )
    }
    /**
     * 加载视频
     */
    fun loadTopic(videoId: Long, catId: Int) {
        // Both callbacks first check isActivityGone, so a late result never touches views of a
        // finished activity. On success, null or empty data shows the no-data message; otherwise
        // setList replaces the grid contents.
        viewModel.fetchSpecialTopicList(videoId, catId, { videoInfo ->
            if (isActivityGone()) {
                return@fetchSpecialTopicList
            }
            loadingView.hideLoadingView()
            if (videoInfo.data.isNullOrEmpty()) {
                loadingView.showMessage(getString(R.string.no_data))
            } else {
                adapter.setList(videoInfo.data)
            }
        }, {
            if (isActivityGone()) {
                return@fetchSpecialTopicList
            }
            loadingView.hideLoadingView()
            // Each retry tap shows the loader and calls loadTopic again after 1000 ms. A further
            // failure shows this error again, so retries happen only when the user taps.
            loadingView.showError(getString(R.string.load_failed), getString(R.string.retry), {
                loadingView.showLoading()
                loadingView.postDelayed({
                    // Checked again because the activity may end during the one-second delay.
                    if (isActivityGone()) {
                        return@postDelayed
                    }
                    loadTopic(videoId, catId)
                }, 1000)
            })
        })
    }
    /**
     * start stores the three extras that initData reads. The name may be null, which becomes an
     * empty title there.
     */
    companion object Launcher {
        const val EXTRA_TOPIC_ID = "special_topic_id"
        const val EXTRA_TOPIC_NAME = "special_topic_name"
        const val EXTRA_TOPIC_VERSION = "special_topic_version"

        fun start(context: Context, topicId: Long, version:Int, name: String?) {
            val intent = Intent(context, SpecialTopicActivity::class.java).also {
                it.putExtra(EXTRA_TOPIC_ID, topicId)
                it.putExtra(EXTRA_TOPIC_VERSION, version)
                it.putExtra(EXTRA_TOPIC_NAME, name)
            }
            context.startActivity(intent)
        }
    }

}
