/*
 * Shows the download sources and episodes of one video and queues episode downloads from them.
 * initData reads the intent extras, estimates free storage and checks the app version, then loads
 * the video detail and its source list; sources are filtered, one is selected, and its episodes
 * fill the episode grid. Tapping an episode runs a guarded chain: startDownload, then
 * parseVideoUrl (which may fall back to lower-id sources), then WBDownloadUtils.checkTaskStatus,
 * then enqueueDownload. Download events from EventBus feed back into the shared sourceList,
 * updating episode statuses and each source's hasDownloads flag. selectedSource, sourceList and
 * freeStorageSize are the state these paths share.
 */
package com.obleza.webplayer

import display.ScreenScale
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.LoadingConfirmDialog
import app.tools.AppHelper
import app.tools.LogHelper
import app.tools.RxTimerHelper
import app.tools.StoreUtils
import app.tools.ToastHelper
import com.blankj.utilcode.util.ConvertUtils
import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity
import com.obleza.webplayer.adapter.DownloadSourceAdapter
import com.obleza.webplayer.adapter.VideoDownloadAdapter
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.network.response.EpisodesResponse
import com.obleza.webplayer.network.response.PlayInfoResponse
import com.obleza.webplayer.tools.WrapGridLayoutManager
import com.obleza.webplayer.tools.WrapLinearLayoutManager
import com.obleza.webplayer.widget.LoadingView
import callback.ConfirmCallback
import network.ResultCallback
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import viewmodel.VideoDetailViewModel
import webplayer.parse.ParseCallback
import webplayer.parse.ParseVideoTools

class VideoDownloadActivity : BaseActivity() {

    private lateinit var downloadRecycler: RecyclerView
    private var btn1Download: View? = null
    private lateinit var btn2Download: View
    private lateinit var tvSourceName: TextView
    private lateinit var tvDownloadCount: TextView
    private lateinit var tvFreeStoreSize: TextView
    private lateinit var loadingView: LoadingView
    private lateinit var groupTvList: Group
    private lateinit var layoutLoading: ConstraintLayout
    private lateinit var downloadSourceRecycler: RecyclerView

    /**
     * Read from the intent and copied into each queued download as skitsStatus 1 or 0.
     */
    private var isSkits: Boolean = false
    /**
     * Stays -1 until initData reads the intent; any value below 1 shows the error view instead of
     * loading.
     */
    private var videoId: Long = -1L
    /**
     * initData replaces it with the intent extra, defaulting to 0, so the "select first" branch in
     * loadDownloadSources runs only when the caller passes -1 explicitly.
     */
    private var videoSourceId: Int = -1
    private var downloadDialog: LoadingConfirmDialog? = null
    private var videoPic = ""
    private var videoName = ""
    /**
     * Overwritten by the video detail; it becomes the episode adapter's layoutMode and is copied
     * into each download.
     */
    private var videoCategory: Int = 2

    private val sourceList: ArrayList<PlayInfoResponse> = arrayListOf()

    /**
     * The parse fallback in parseVideoUrl reassigns this without touching the sources' isSelected
     * flags or the source label.
     */
    private var selectedSource: PlayInfoResponse? = null
    private val episodeAdapter by lazy {
        VideoDownloadAdapter(arrayListOf())
    }
    private val sourceAdapter by lazy {
        DownloadSourceAdapter(arrayListOf())
    }
    /**
     * An estimate in bytes: seeded once in initData, then lowered by a fixed amount per queued
     * download instead of being read again.
     */
    private var freeStorageSize: Long = 0
    private val viewModel: VideoDetailViewModel by lazy {
        getViewModel(VideoDetailViewModel::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_download
    }

    override fun initListeners() {
        super.initListeners()
        btn2Download.setOnClickListener { openDownloadList(it) }
        episodeAdapter.setOnItemClickListener { _, _, position -> startDownload(position) }
        sourceAdapter.setOnItemClickListener { _, _, position -> onSourceClick(position) }
    }

    private fun openDownloadList(view: View) {
        val intent = Intent(this@VideoDownloadActivity, DownloadDetailActivity::class.java)
        intent.putExtra("action", true)
        startActivity(intent)
    }

    /**
     * Moves the single selection: for example, with item 2 selected and item 0 tapped, item 2 is
     * cleared and redrawn, item 0 is set and redrawn, and the episode list is replaced with item
     * 0's episodes. A tap on the already selected source does nothing.
     */
    private fun onSourceClick(position: Int) {
        val source = sourceAdapter.getItem(position)
        if (source.isSelected) return
        val lastIndex = sourceAdapter.data.indexOfFirst { it.isSelected }
        // With no previous selection there is no single row to redraw, so the whole list is
        // rebound.
        if (lastIndex < 0) {
            sourceAdapter.data.forEach { it.isSelected = false }
            sourceAdapter.setList(sourceAdapter.data)
        } else {
            sourceAdapter.getItem(lastIndex).isSelected = false
            sourceAdapter.notifyItemChanged(lastIndex)
        }
        source.isSelected = true
        sourceAdapter.notifyItemChanged(position)
        selectedSource = source
        tvSourceName.text = AppHelper.getResolutionLabel(selectedSource?.id ?: 0)
        episodeAdapter.setList(selectedSource?.episodes)
    }

    /**
     * The guards run in order: already downloading, then free space, then a parse already in
     * progress; only then is the episode marked and parsed.
     */
    private fun startDownload(position: Int) {
        val episode = episodeAdapter.getItem(position)
        if (episode.isDownloading()) {
            ToastHelper.showToast("当前视频已经在下载中...")
            return
        }
        // Compares the running estimate in freeStorageSize, not a fresh reading, against 524288000
        // bytes.
        if (freeStorageSize < 524288000L) {
            showDialog(
                "当前设备剩余可用存储空间不足，请先清理磁盘空间再进行下载！",
                getString(R.string.got_it),
                { dismissErrorDialog() }
            )
            return
        }

        // The visible loading overlay doubles as a lock, so only one URL parse runs at a time.
        if (layoutLoading.visibility == View.VISIBLE) {
            ToastHelper.showToast("正在获取下载地址，请耐心等待！")
            return
        }
        val startTime = System.currentTimeMillis()
        layoutLoading.visibility = View.VISIBLE
        // Status 1 is set before parsing so the row redraws at once; each failure path below puts
        // it back to 0.
        episode.status = 1
        episodeAdapter.notifyItemChanged(position)

        parseVideoUrl(position) { playUrl, _ ->
            // keep the loading view visible for at least 500 ms
            val delayTime =
                500 - (System.currentTimeMillis() - startTime)
            if (delayTime <= 0) {
                layoutLoading.visibility = View.GONE
            } else {
                RxTimerHelper.timer(delayTime) { layoutLoading.visibility = View.GONE }
            }
            if (TextUtils.isEmpty(playUrl)) {
                showDialog("视频下载失败，请尝试切换其他线路进行下载！", "确认", { dismissErrorDialog() })
                episode.status = 0
                episodeAdapter.notifyItemChanged(position)
                return@parseVideoUrl
            }
            // Only after this check reports back is the task built and queued, in enqueueDownload.
            WBDownloadUtils.checkTaskStatus(playUrl) { isValid, errorMsg ->
                enqueueDownload(isValid, position, episode, playUrl, errorMsg)
            }
        }
    }

    /**
     * Builds a DownloadEntity from the current video fields and selectedSource, starts it, and
     * lowers the storage estimate; an invalid task resets the row and shows errorMsg or a default
     * message.
     */
    private fun enqueueDownload(
        isValid: Boolean,
        position: Int,
        episode: EpisodesResponse,
        playUrl: String,
        errorMsg: String?
    ) {
        if (!isValid) {
            episode.status = 0
            episodeAdapter.notifyItemChanged(position)
            showDialog(errorMsg ?: "当前任务无法正常添加！", "确认", { dismissErrorDialog() })
            return
        }
        val downloadItem = DownloadEntity(playUrl, videoName)
        downloadItem.coverUrl = videoPic
        downloadItem.videoId = videoId
        // After fallback parsing this is the id of the source that actually parsed, which
        // onDownloadEvent later uses to find the episode.
        downloadItem.sourceId = selectedSource?.id ?: 0
        // The position in the displayed episode list; onDownloadEvent uses it together with
        // sourceId to find the episode again.
        downloadItem.episode = position
        // Uses videoTitle when title is null or empty, otherwise the title itself.
        downloadItem.episodeName = if (TextUtils.isEmpty(episode.title)) {
            episode.videoTitle
        } else (episode.title ?: (position + 1).toString())
        downloadItem.category = videoCategory
        // Read before startDownload, so it is the task count without this new task.
        val index = WBDownloadUtils.taskCount
        downloadItem.type = index
        if (index == 1) {
            downloadItem.tempContentLength = ScreenScale.randomBetween(
                314572800L, 576716800L
            )
        }
        downloadItem.skitsStatus = if (isSkits) 1 else 0
        //开始下载
        WBDownloadUtils.startDownload(downloadItem)

        // Deducts a fixed 314572800 bytes per download rather than the real file size.
        updateFreeStorage(314572800L) //更新剩余可用空间
    }

    private fun parseVideoUrl(
        index: Int, callback: (String, Map<String, String>?) -> Unit
    ) {
        // Calls the callback with an empty url when the index is outside the selected source's
        // episodes.
        val episode = selectedSource?.episodes?.getOrNull(index) ?: return callback.invoke("", null)
        // Every episode reaching this call must have a non-null url; the !! assertion throws
        // otherwise.
        ParseVideoTools.parseVideo(
            this,
            selectedSource?.id ?: 0,
            episode.url!!,
            videoName,
            episode.title,
            object : ParseCallback {
                // The headers are passed on, but startDownload's callback ignores them.
                override fun onSuccess(error: String?, playUrl: String, header: MutableMap<String, String>?) {
                    LogHelper.logError("parse -> ******* $playUrl")
                    callback.invoke(playUrl, header)
                }

                // Falls back to the first source in list order whose id is lower, which need not
                // be the next lower id. Each retry needs a strictly lower id, so the recursion
                // ends. It calls the callback with an empty url when no such source exists.
                override fun onFailure(error: String?) {
                    // fall back to the first source with a lower id
                    val currentId = selectedSource?.id ?: 0
                    // Example: with source ids [5, 3, 8, 1] in list order and the current id 5,
                    // the retry uses id 3, then 1 if that also fails, then gives up with an empty
                    // url.
                    val lastSource = sourceList.firstOrNull {
                        it.id < currentId
                    } ?: return callback.invoke("", null)
                    selectedSource = lastSource
                    parseVideoUrl(index, callback)
                }
            },
        )
    }

    /**
     * Each extra has a fallback when the intent is missing: videoId -1, isSkits false,
     * videoSourceId 0.
     */
    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        videoId = intent?.getLongExtra("videoId", -1L) ?: -1L
        isSkits = intent?.getBooleanExtra("videoDownload_skits", false) ?: false
        videoSourceId = intent?.getIntExtra("videoSourceId", 0) ?: 0
        if (videoId >= 1) {
            // Chooses external free space when WBDownloadUtils.isAutoResume is set, otherwise free
            // space on the data partition.
            freeStorageSize = if (WBDownloadUtils.isAutoResume) {
                StoreUtils.getExternalFreeSize()
            } else {
                StoreUtils.getDataFreeSize()
            }
            updateFreeStorage()
            updateDownloadCount()
            // The detail loads whether or not the check returns true; true only adds the download
            // dialog on top.
            viewModel.checkAppVersion {
                if (it) showDownloadDialog()
                loadVideoDetail(videoId)
            }
        } else {
            loadingView.hideLoadingView()
            loadingView.showError("当前视频信息获取失败！", getString(R.string.close)) {
                finish()
            }
        }
    }

    /**
     * The dialog is created once and reused; confirming runs viewModel.loadAdThenPlay with 1 and
     * dismisses the dialog in its completion callback.
     */
    private fun showDownloadDialog() {
        if (downloadDialog == null) {
            downloadDialog = LoadingConfirmDialog(this)
            downloadDialog?.confirmCallback = (object : ConfirmCallback {
                override fun onConfirm() {
                    viewModel.loadAdThenPlay(this@VideoDownloadActivity, 1) {
                        downloadDialog?.dismiss()
                    }
                }
            })
        }
        downloadDialog?.show()
    }

    /**
     * Example: 1000000000 bytes minus a cost of 314572800 leaves 685427200, shown by
     * byte2FitMemorySize to two decimals; at 512000 bytes or below only a toast appears and the
     * label keeps its old value.
     */
    private fun updateFreeStorage(cost: Long = 0L) {
        freeStorageSize -= cost
        if (freeStorageSize <= 512000L) {
            ToastHelper.showToast("当前存储空间不足，无法下载！")
            return
        }
        tvFreeStoreSize.text = String.format(
            AppHelper.getStringResource(R.string.format_free_store_size),
            ConvertUtils.byte2FitMemorySize(
                freeStorageSize, 2
            )
        )
    }

    private fun updateDownloadCount() {
        val taskCount = WBDownloadUtils.incompleteTasks.size
        tvDownloadCount.text = taskCount.toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog's window from outliving the activity.
        downloadDialog?.dismiss()
    }

    /**
     * Every event refreshes the pending-task count; only events for this video, a known source and
     * an existing episode index change anything else.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEntity) {
        updateDownloadCount()
        if (event.videoId != videoId) return
        val episodeGroup = sourceList.firstOrNull {
            it.id == event.sourceId
        } ?: return
        val episode = episodeGroup.episodes?.getOrNull(event.episode) ?: return
        // A repeated status-4 event for an episode already at status 4 is dropped before any
        // redraw.
        if (event.status == 4 && episode.status == event.status) return
        episode.status = event.status
        //更新下载状态
        if (selectedSource != null && event.sourceId == selectedSource?.id) {
            episodeAdapter.notifyItemChanged(event.episode)
        }
        val groupIndex = sourceAdapter.data.indexOfFirst {
            it.id == event.sourceId
        }
        if (groupIndex < 0) return

        // hasDownloads is recomputed from all of the source's episodes, and the source row redraws
        // only when the flag actually flips.
        val isDownloading = episodeGroup.episodes?.any { it.isDownloading() } ?: false
        if (episodeGroup.hasDownloads == isDownloading) return
        episodeGroup.hasDownloads = isDownloading
        sourceAdapter.notifyItemChanged(groupIndex)
    }


    /**
     * Both callbacks stop if the activity is gone; on error, the retry button reloads after a 1000
     * ms delay.
     */
    private fun loadVideoDetail(videoId: Long) {
        viewModel.getVideoDetail(videoId, object : ResultCallback<CommonVideoEntity> {

            override fun onSuccess(video: CommonVideoEntity) {
                if (isActivityGone()) return
                videoPic = video.pic ?: ""
                videoName = video.name ?: ""
                videoCategory = video.category
                loadDownloadSources(video)
            }

            override fun onError(msg: String) {
                if (isActivityGone()) return
                loadingView.hideLoadingView()
                loadingView.showError(msg, getString(R.string.reloading)) {
                    loadingView.showLoading()
                    loadingView.postDelayed({
                        loadVideoDetail(videoId)
                    }, 1000)
                }
            }

        })
    }

    /**
     * On success, fills sourceList, chooses the selected source, scrolls it into view and sets up
     * the episode grid; on error it offers the same delayed retry as loadVideoDetail.
     */
    private fun loadDownloadSources(video: CommonVideoEntity) {
        viewModel.getSourceInfo(video, object : ResultCallback<CommonVideoEntity> {

            override fun onSuccess(data: CommonVideoEntity) {
                loadingView.hideLoadingView()
                if (data.sourcePlayList.isNullOrEmpty()) {
                    showDialog("没有找到可下载的视频!", getString(R.string.close), { finish() })
                    return
                }
                groupTvList.visibility = View.VISIBLE
                sourceList.clear()

                sourceList.addAll(
                    data.sourcePlayList!!.filter {
                        // Ids 21 through 28 are always excluded; every other source is kept only
                        // when down equals 1.
                        if (it.id in 21..28) false else {
                            it.down == 1
                        }
                    }
                )
                // Example: ids [3, 7, 9] with videoSourceId 9 select the third; with videoSourceId
                // 4 nothing matches, so the check below selects the first.
                sourceList.forEachIndexed { index, source ->
                    source.isSelected = if (videoSourceId == -1) index == 0 else source.id == videoSourceId
                }
                // If every source was filtered out, selectedSource stays null and the episode list
                // is given null.
                if (sourceList.isEmpty() || !sourceList.any { it.isSelected }) {
                    sourceList.firstOrNull()?.isSelected = true
                }
                selectedSource = sourceList.firstOrNull { it.isSelected }
                tvSourceName.text = AppHelper.getResolutionLabel(selectedSource?.id ?: 0)
                sourceAdapter.setList(sourceList)
                val manager =
                    downloadSourceRecycler.layoutManager as LinearLayoutManager
                //判断默认选择的清晰度在界面上可以查看到
                var position = sourceAdapter.data.indexOfFirst {
                    it.isSelected
                }

                // Scrolls only when the selected chip is outside the visible range; the post
                // delays the scroll until after the pending layout pass.
                if (position < 0) position = 0
                val firstPosition = manager.findFirstVisibleItemPosition()
                val lastPosition = manager.findLastVisibleItemPosition()
                if (position < firstPosition || position > lastPosition) {
                    //滚动到目标位置
                    downloadSourceRecycler.post {
                        downloadSourceRecycler.scrollToPosition(position)
                    }
                }
                episodeAdapter.layoutMode = videoCategory
                // getColumnCount is told whether the layout mode is 2, and its result sets the
                // grid's span count.
                val spanCount = getColumnCount(episodeAdapter.layoutMode == 2)
                downloadRecycler.layoutManager = WrapGridLayoutManager(this@VideoDownloadActivity, spanCount)
                episodeAdapter.setList(selectedSource?.episodes)
            }

            override fun onError(msg: String) {
                loadingView.hideLoadingView()
                loadingView.showError(msg, getString(R.string.reloading)) {
                    loadingView.showLoading()
                    loadingView.postDelayed({ loadDownloadSources(video) }, 1000)
                }
            }
        })
    }

    /**
     * Assigns the lateinit views; any use before this runs throws
     * UninitializedPropertyAccessException. The episode grid gets its layout manager later, in
     * loadDownloadSources.
     */
    override fun initViews() {
        super.initViews()
        btn1Download = findViewById(R.id.btn_downloadDetail)
        btn2Download = findViewById(R.id.base_ab_right)
        tvSourceName = findViewById(R.id.tv_download_source)
        tvDownloadCount = findViewById(R.id.tv_download_count)
        tvFreeStoreSize = findViewById(R.id.tv_free_store_size)
        layoutLoading = findViewById(R.id.progress_loading)
        downloadRecycler = findViewById(R.id.rv_episodes)
        loadingView = findViewById(R.id.loading_videoDownload)
        downloadSourceRecycler = findViewById(R.id.rv_download_sources)
        groupTvList = findViewById(R.id.group_tv_list)
        downloadRecycler.adapter = episodeAdapter
        // The sources form a single horizontal row.
        downloadSourceRecycler.layoutManager =
            WrapLinearLayoutManager(this, RecyclerView.HORIZONTAL)
        downloadSourceRecycler.adapter = sourceAdapter
        loadingView.showLoading()
    }

}
