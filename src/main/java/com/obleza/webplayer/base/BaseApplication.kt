/*
 * Sets up the app in its main process (crash reporting, ads, a Room database, the load-more view,
 * a helper, downloads and a player) and gives Coil an app-wide image loader with memory and disk
 * caches and animated-image decoding. Download setup branches on a saved flag: once set, old
 * database files are deleted and WBDownloadUtils starts directly. Before that, tasks from the old
 * MultiDownloadManager store are copied to new entities in the background, handed to the new
 * downloader, and the flag is set on success or failure. Both routes post DownloadInitEventNew and
 * resume downloads when the task list is non-empty. The companion holds a static context, set in
 * onCreate, and one boolean exposed under several names.
 */
package com.obleza.webplayer.base

import io.reactivex.ObservableEmitter
import app.ads.AdManager
import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.util.Log
import listener.CoverListener
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.disk.DiskCache
import coil.executeBlocking
import coil.memory.MemoryCache
import coil.request.ImageRequest
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.AppUtils
import com.chad.library.adapter.base.module.LoadMoreModuleConfig
import com.rabbit.videoplayer.MixPlayerView
import com.obleza.download.DefaultDownloadManager
import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity
import com.obleza.downloader.MultiDownloadManager
import com.obleza.downloader.db.DatabaseUtils
import com.obleza.downloader.db.v3.DatabaseManager
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.event.DownloadInitEventNew
import crash.CrashReporter
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import app.tools.AppHelper
import utils.AppInitializer
import utils.AsyncUtils
import utils.DownloadConvertUtils
import utils.StorageUtils
import widget.LoadMoreAltView

class BaseApplication : Application(), ImageLoaderFactory {

    /**
     * Coil asks this class for its shared loader because it implements ImageLoaderFactory; both
     * caches are built lazily, and createMemoryCache reads the companion context, so it relies on
     * onCreate having set it.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .crossfade(300)
            .memoryCache { createMemoryCache() }
            .diskCache { createDiskCache() }
            .components {
                // API 28 and up decodes animated images with the platform ImageDecoder; older
                // versions fall back to GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .build()
    }

    override fun onCreate() {
        super.onCreate()

        // The Application runs in every process of the app; other processes return here, so
        // nothing below, not even context, is set there.
        if (!isMainProcess()) return

        // Must come before AppHelper.init(context) and any code that reads the companion context.
        context = this

        initCrashReporter()

        AppInitializer.init()

        AdManager.init(this, false, false)

        WebPlayerRoomUtils.init(this)

        LoadMoreModuleConfig.defLoadMoreView = LoadMoreAltView()

        AppHelper.init(context)

        initDownloader()

        initMixPlayer()
    }

    private fun createMemoryCache(): MemoryCache {
        return MemoryCache.Builder(context)
            .maxSizePercent(0.25)
            .weakReferencesEnabled(true)
            .build()
    }

    private fun createDiskCache(): DiskCache {
        return DiskCache.Builder()
            .directory(StorageUtils.getImageCacheDir().absoluteFile)
            .maxSizePercent(0.1)
            .build()
    }

    /**
     * The main process is named after the package; other processes carry a suffix, so the names
     * differ.
     */
    fun isMainProcess(): Boolean = AppHelper.getCurrentProcessName(this) == packageName

    fun initCrashReporter() {
        CrashReporter.init(this)
    }

    fun setupUncaughtHandler() {
        // The previous handler is captured before replacement so each crash is written to a file
        // and then still passed on.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleUncaughtException(this, defaultHandler, thread, throwable)
        }
    }

    private fun handleUncaughtException(
        app: BaseApplication,
        defaultHandler: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        throwable: Throwable
    ) {
        val timestamp = System.currentTimeMillis()
        // Names have minute precision, so two crashes within one minute share a file and writeText
        // replaces the earlier trace.
        val formatter = SimpleDateFormat("yyyyMMdd-HH:mm", Locale.getDefault())
        val fileName = formatter.format(Date(timestamp))

        val writer = StringWriter()
        PrintWriter(writer).use { throwable.printStackTrace(it) }
        val stackTrace = writer.toString()

        val crashDir = app.getExternalFilesDir("errorLog")
        val crashFile = File(crashDir, "$fileName.txt")
        if (!crashFile.exists()) crashFile.createNewFile()

        crashFile.writeText(stackTrace)

        // Handing the crash to the earlier handler keeps the system's normal crash handling.
        defaultHandler?.uncaughtException(thread, throwable)
    }

    fun initDownloader() {
        Log.e("ExchangeManager", "initDownloader....")
        // Set to true by initNewDownloader or onMigrationError; once either has run, later starts
        // take the first branch and skip migration.
        val isChangeDownloadManagerDatabase =
            SPUtils
                .getInstance()
                .getBoolean("isChangeDownloadManagerDatabase", false)

        if (isChangeDownloadManagerDatabase) {
            Log.e("ExchangeManager", "已经交换过数据，直接初始化....")
            // 清空旧表数据
            deleteDatabase("Download.db")
            deleteDatabase("V3Download.db")
            WBDownloadUtils
                .init(this) { dataUpdate ->
                    handleDownloadTasks(this, dataUpdate)
                }.setCoverListener(
                    object : CoverListener {
                        override fun downloadCover(
                            coverUrl: String,
                            coverFile: File,
                        ) {
                            downloadCoverImage(coverUrl, coverFile)
                        }
                    },
                )
        } else {
            Log.e("ExchangeManager", "尚未交换过数据，先交换数据....")
            // 从下载器旧表获取数据 -> 插入新的数据库，并删除旧表数据
            val oldDownloadManager = MultiDownloadManager
            oldDownloadManager.init(this, 0)
            WBDownloadUtils.setWifiOnly(oldDownloadManager.isOnlyWifiDownload)
            WBDownloadUtils.setAutoResume(oldDownloadManager.isDownloadSdcard)
            updateDownloadType()
            WBDownloadUtils.initManager(this)

            // The work lambda builds the migrated list, the second lambda hands that list to
            // initNewDownloader and the third takes a throwable.
            AsyncUtils
                .runAsync(
                    { it ->
                        migrateOldTasks(it)
                    },
                    { cacheList ->
                        initNewDownloader(this, cacheList)
                    },
                    { throwable ->
                        onMigrationError(this, throwable)
                    },
                )
        }
    }

    private fun handleDownloadTasks(app: BaseApplication, dataUpdate: ArrayList<DownloadEntity>) {
        // Listeners get the task list before any download is resumed; an empty list posts the
        // event and then returns without resuming.
        EventBus.getDefault().post(DownloadInitEventNew(dataUpdate))

        for (item in dataUpdate) {
            Log.e("ExchangeManager", "当前任务 -> ${item.videoName}")
        }

        app.updateDownloadType()

        if (dataUpdate.isEmpty()) return
        WBDownloadUtils.resumeAllDownloads()
    }

    fun updateDownloadType() {
        // Example: version code 18, no tasks and flag unset gives setMaxTasks(2) and sets the
        // flag, so later starts change nothing; version code 25 only sets the flag, so the limit
        // is never applied.
        if (AppUtils.getAppVersionCode() <= 20 && WBDownloadUtils.taskCount == 0) {
            if (!SPUtils.getInstance().getBoolean("isChangeDownloadType", false)) {
                SPUtils.getInstance().put("isChangeDownloadType", true)
                WBDownloadUtils.setMaxTasks(2)
            }
        } else {
            SPUtils.getInstance().put("isChangeDownloadType", true)
        }
    }

    private fun migrateOldTasks(it: ObservableEmitter<*>): ArrayList<DownloadEntity> {
        // A null instance or null list gives an empty result through the early return.
        val cacheList = DatabaseManager.getInstance()?.allTasksWithM3U8
        val newDownLoadList = ArrayList<DownloadEntity>()

        if (cacheList.isNullOrEmpty()) {
            Log.e("ExchangeManager", "旧表无数据....")
            return newDownLoadList
        }

        for (item in cacheList) {
            Log.e("ExchangeManager", "开始进行数据交换 -> ${item.fileName}....")
            DownloadEntity(item.url, item.videoName)
                .apply {
                    status = item.state
                    episode = item.episode
                    episodeName = item.episodeName
                    sourceId = item.sourceId
                    category = item.category
                    videoId = item.videoId
                    watchTime = item.watchTime
                    createTime = item.createTime
                    fileSize = item.contentLength
                    // Progress carries over only for state 7; every other task restarts at 0.
                    percent = if (item.state == 7) item.percent else 0f
                    coverUrl = item.coverUrl
                    Log.e("ExchangeManager", "coverUrl -> ${item.coverUrl}....")
                    // This second assignment replaces the createTime copied above.
                    createTime = DownloadConvertUtils.getFirstCreateTime(item)
                    fileRootPath = item.fileDirPath
                    filePath = item.filePath
                    if (DefaultDownloadManager.shouldResetState(this)) status = 1
                }
                .also {
                    // Each task is saved to the new store before its old row is deleted, so an
                    // error partway leaves earlier tasks moved and later ones still in the old
                    // store.
                    newDownLoadList.add(it)
                    WBDownloadUtils.saveTask(it, true)
                    DatabaseUtils.deleteTaskSync(item.url)
                }
        }

        Log.e("ExchangeManager", "数据交换完成....${newDownLoadList.size}")

        // All tasks are saved, but only those with status other than 7 or 8 are returned, oldest
        // createTime first; e.g. statuses 7, 1 (time 5), 2 (time 3) return status 2 then status 1.
        return ArrayList(newDownLoadList.filter { item: DownloadEntity ->
            item.status != 7 && item.status != 8
        }.sortedWith { o1, o2 -> compareValues(o1.createTime, o2.createTime) }) // 排序，确保等待中列表有序
    }

    private fun initNewDownloader(app: BaseApplication, cacheList: ArrayList<DownloadEntity>?) {
        Log.e("ExchangeManager", "根据旧表的数据，初始化新下载器....")
        // Null or empty becomes a fresh empty list, so setTasks and the event always receive a
        // non-null list.
        val dataUpdateList = cacheList?.takeIf { it.isNotEmpty() } ?: arrayListOf()
        WBDownloadUtils.setTasks(dataUpdateList)
        WBDownloadUtils.setCoverListener(ExchangeCoverCallback(app))
        EventBus.getDefault().post(DownloadInitEventNew(dataUpdateList))
        // Stored only after the tasks and cover listener are in place.
        SPUtils.getInstance().put("isChangeDownloadManagerDatabase", true)
        if (dataUpdateList.isEmpty()) return
        WBDownloadUtils.resumeAllDownloads()
    }

    private fun onMigrationError(app: BaseApplication, throwable: Throwable?) {
        throwable?.printStackTrace()
        Log.e("ExchangeManager", "交换过程出错，默认丢弃旧数据....${throwable?.message}")
        val dataUpdate = arrayListOf<DownloadEntity>()
        // The new downloader starts with no tasks, and setting the flag below means migration is
        // not tried again.
        WBDownloadUtils.setTasks(dataUpdate)
        WBDownloadUtils.setCoverListener(FailureCoverCallback(app))
        EventBus.getDefault().post(DownloadInitEventNew(dataUpdate))
        SPUtils.getInstance().put("isChangeDownloadManagerDatabase", true)
    }

    /**
     * A nested class holds the app because downloadCoverImage is an instance member; it does what
     * the anonymous listener in initDownloader does.
     */
    private class ExchangeCoverCallback(
        private val app: BaseApplication,
    ) : CoverListener {
        override fun downloadCover(
            coverUrl: String,
            coverFile: File,
        ) {
            app.downloadCoverImage(coverUrl, coverFile)
        }
    }

    private class FailureCoverCallback(
        private val app: BaseApplication,
    ) : CoverListener {
        override fun downloadCover(
            coverUrl: String,
            coverFile: File,
        ) {
            app.downloadCoverImage(coverUrl, coverFile)
        }
    }

    fun initMixPlayer() {
        // preloadPlayerData only starts background work, so MixPlayerView.init runs without
        // waiting for the temp directory to be cleared.
        try {
            preloadPlayerData()
            MixPlayerView.init(this, 0, preload = true)
        } catch (error: UnsatisfiedLinkError) {
            error.printStackTrace()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun preloadPlayerData() {
        AsyncUtils
            .runInBackground {
                clearCacheAndComplete(it)
            }
    }

    private fun clearCacheAndComplete(it: ObservableEmitter<*>) {
        StorageUtils.getTempDir().deleteRecursively()
        // Completes the emitter after the delete so the background task ends.
        it.onComplete()
    }

    private fun downloadCoverImage(
        coverUrl: String,
        coverFile: File,
    ) {
        try {
            // A new loader is built on each call, so this fetch uses neither the caches nor the
            // decoders of newImageLoader; executeBlocking holds the calling thread until the image
            // arrives.
            val loader = ImageLoader.Builder(this).build()
            val request =
                ImageRequest
                    .Builder(this)
                    .data(coverUrl)
                    .build()
            val result = loader.executeBlocking(request)
            // No drawable means the fetch failed, so any partial cover file is removed.
            if (result.drawable == null) {
                coverFile.delete()
                return
            }

            // A drawable that is not a BitmapDrawable throws here and reaches the catch, which
            // deletes the file.
            val bitmap = (result.drawable as BitmapDrawable).bitmap
            // An existing non-empty cover is kept; the check comes after the fetch, so the
            // download still happens.
            if (coverFile.exists() && coverFile.length() > 0) return

            coverFile.outputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            coverFile.delete()
        }
    }

    /**
     * One boolean backs isPrivacyAccepted, isDownloaderReady, downloaderReady, setLimitState and
     * shouldSkipUpgradeCheck, so a write through any name changes all of them.
     */
    companion object {
        /**
         * The limit ("restricted") state that LimitVerifier decides from the server's limit answer:
         * true runs the app restricted. One flag, read and written under the names below.
         */
        @get:JvmName("privacyAccepted")
        @set:JvmName("privacyAccepted")
        var isPrivacyAccepted: Boolean = false

        var isDownloaderReady: Boolean
            get() = isPrivacyAccepted
            set(value) {
                isPrivacyAccepted = value
            }

        @get:JvmName("downloaderReadyFlag")
        @set:JvmName("downloaderReadyFlag")
        var downloaderReady: Boolean
            get() = isPrivacyAccepted
            set(value) {
                isPrivacyAccepted = value
            }

        /**
         * The property getter is renamed on the JVM, which lets this function keep the name
         * isPrivacyAccepted without a signature clash.
         */
        fun isPrivacyAccepted(): Boolean = isPrivacyAccepted

        fun setLimitState(restricted: Boolean) {
            isPrivacyAccepted = restricted
        }

        /** Restricted mode asks for no upgrade. */
        fun shouldSkipUpgradeCheck(): Boolean = isPrivacyAccepted

        var isPlayerInitialized: Boolean = false

        @get:JvmName("appContext")
        lateinit var context: Application

        /**
         * All three accessors read the lateinit context, which throws
         * UninitializedPropertyAccessException until onCreate sets it in the main process.
         */
        val instance: Application
            @JvmName("instanceValue") get() = context

        /**
         * The renamed property getters (instanceValue, appContext) are what let these two
         * functions exist beside them.
         */
        fun getInstance(): Application = context

        fun getContext(): Application = context

        private const val EO_KEY = "eo"

        /** The "eo" switch of the login answer: sources are put in id order first. */
        fun updateEo(eo: Boolean) {
            SPUtils.getInstance().put(EO_KEY, eo)
        }

        /**
         * False when the login answer has never stored a value.
         */
        fun isSourceSortEnabled(): Boolean = SPUtils.getInstance().getBoolean(EO_KEY, false)

        /**
         * The start screen begins with a fresh state; the server's limit answer sets it again.
         */
        fun initialize() {
            resetFlags()
        }

        fun resetFlags() {
            isPrivacyAccepted = false
            // Writes the same shared flag a second time.
            isDownloaderReady = false
        }
    }
}
