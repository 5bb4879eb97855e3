/*
 * Runs downloads end to end against the content server. The test taps episodes on
 * VideoDownloadActivity, builds and calls the services the app starts, and polls the episode's row
 * in DatabaseManager2 by URL until its status is 7. setUp gives each test 8 GiB of free space,
 * downloads on a mobile network and a validated network, and waits until WBDownloadUtils is
 * loaded. releaseSegments frees any segments the server is holding, so a test that stops early
 * does not leave requests blocked. Several tests read the rows and files their own earlier
 * downloads produced, such as the file the player is expected to open.
 */
package com.obleza.webplayer

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.download.db.DatabaseManager2
import app.download.utils.PathUtils
import com.blankj.utilcode.util.SPUtils
import com.obleza.downloader.db.v3.DatabaseManager
import com.obleza.webplayer.base.BaseApplication
import com.obleza.download.WBDownloadUtils
import com.obleza.webplayer.adapter.DownloadFinishedAdapter
import com.obleza.webplayer.adapter.DownloadingAdapter
import com.obleza.download.db.DownloadEntity
import com.rabbit.videoplayer.MixPlayerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.net.URL

/** Downloads: choose and download episodes, manage them, play a downloaded one, move old tasks. */
@RunWith(AppTestRunner::class)
class DownloadTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One instance per service class, kept across runServices calls, so later start commands go to
     * the same service.
     */
    private val services = HashMap<Class<*>, Service>()

    @Before
    fun setUp() {
        TestApp.server
        // 8 GiB, or 2,097,152 free blocks of 4096 bytes in setFreeSpace.
        setFreeSpace(8L * 1024 * 1024 * 1024)
        // The download settings of the Me tab: downloads allowed on the test's (mobile) network.
        WBDownloadUtils.setWifiOnly(false)
        // The network is a validated one, as media3's DownloadManager requires to start.
        val network = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Gives the active network INTERNET and VALIDATED capabilities.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, caps)
        // Downloads start only after WBDownloadUtils reports loaded.
        TestApp.waitFor { WBDownloadUtils.loaded }
    }

    @After
    fun releaseSegments() {
        // Releases the latch the server may hold segments on; the ?. makes this a no-op when no
        // test set one.
        TestApp.server.segmentHold?.countDown()
        TestApp.server.segmentHold = null
    }

    @Test
    fun downloadsHlsAndMp4WithEachEngine() {
        // The second source entry of video 1004 gets down = 1 in the shared server data before
        // both sources are tried.
        sources(1004)[1].asJsonObject.addProperty("down", 1)
        for (type in 0..2) {
            WBDownloadUtils.setMaxTasks(type)
            for (sourceId in 1..2) {
                // The engine type is also used as the episode index, so each engine gets its own
                // episode URL and row.
                val task = download(1004, sourceId, type)
                assertEquals(type, task.type)
                // the finished size that the lists show: at least the served bytes (media3 counts its playlists too)
                assertTrue("type $type size", task.fileSize >= expectedParts(1004, sourceId, type).sumOf { it.size.toLong() })
                // Where each engine writes: type 0 under fileRootPath, type 1 in the folder of
                // filePath, type 2 in the media3 directory.
                val root = when (type) {
                    0 -> File(task.fileRootPath!!)
                    1 -> File(task.filePath!!).parentFile!!
                    else -> File(PathUtils.getMedia3Dir())
                }
                // Every served part must match, byte for byte, some file under that root.
                val files = root.walk().filter { it.isFile }.map { it.readBytes() }.toList()
                for (part in expectedParts(1004, sourceId, type)) {
                    assertTrue("type $type source $sourceId", files.any { it.contentEquals(part) })
                }
            }
        }
    }

    @Test
    fun tooLittleFreeSpaceIsRefused() {
        // 400 MiB, or 102,400 blocks, which the test expects to be below what the screen requires.
        setFreeSpace(400L * 1024 * 1024)
        val screen = openDownloadScreen(1005, 1)
        tapEpisode(screen, 0)
        assertTrue(dialogTexts().contains("当前设备剩余可用存储空间不足，请先清理磁盘空间再进行下载！"))
        // No service was started, so the refusal comes before any download work.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun pauseThenResumeFinishes() {
        WBDownloadUtils.setMaxTasks(0)
        // The server holds the segments, so the download stays in progress until the pause.
        TestApp.server.segmentHold = java.util.concurrent.CountDownLatch(1)
        val screen = openDownloadScreen(1006, 1)
        tapEpisode(screen, 0)
        val url = episodeUrl(1006, 1, 0)
        // Reads the status from WBDownloadUtils' in-memory tasks, not from the database row.
        val status = { WBDownloadUtils.tasks.firstOrNull { it.url == url }?.status }
        // The test takes status 3 or 4 as the download having started; services are run on every
        // poll because the app only records their start.
        assertTrue(TestApp.waitFor { runServices(); status() == 3 || status() == 4 })
        // DownloadDetailActivity opened on its "下载中" page; a tap on the row pauses, another resumes.
        val detail = Robolectric.buildActivity(DownloadDetailActivity::class.java,
            Intent(app, DownloadDetailActivity::class.java).putExtra("action", true)).setup().get()
        // Three seconds for DownloadDetailActivity to load its list before it is searched.
        TestApp.waitFor(3) { false }
        val list = recyclerWith(detail) { l -> (l.adapter as? DownloadingAdapter)?.data?.any { it.url == url } == true }
        val position = (list.adapter as DownloadingAdapter).data.indexOfFirst { it.url == url }
        tapRow(list, position)
        // The first tap must bring the task to status 5.
        assertTrue(TestApp.waitFor { runServices(); status() == 5 })
        // Frees the held segments, so the resumed download can finish.
        TestApp.server.segmentHold?.countDown()
        TestApp.server.segmentHold = null
        tapRow(list, position)
        // The second tap resumes the task; completion is checked on the stored row, with up to 60
        // seconds.
        assertTrue(TestApp.waitFor(60) { runServices(); row(url)?.status == 7 })
    }

    @Test
    fun downloadedEpisodeOpensInPlayerAndIsDeleted() {
        // a skit with the default downloader opens in the skits player
        WBDownloadUtils.setMaxTasks(0)
        download(1009, 1, 0, skits = true)
        // second is the intent that the tap on the first episode started.
        assertEquals(DownloadSkitsPlayActivity::class.java.name, openEpisodes(1009).second.component!!.className)
        // any other video, here with the 腾讯 one, in the landscape player
        WBDownloadUtils.setMaxTasks(1)
        val task = download(1007, 1, 0)
        val (episodes, next) = openEpisodes(1007)
        val list = recyclerWith(episodes) { (it.adapter?.itemCount ?: 0) > 0 }
        // The controller is kept so the player can be paused below.
        val playing = Robolectric.buildActivity(DownloadPlayerActivity::class.java, next).setup()
        val player = playing.get()
        val view = findAll(player.window.decorView).filterIsInstance<MixPlayerView>().first()
        assertTrue(TestApp.waitFor { view.playUrl != null })
        // The player must play the local file path stored on the task, not a network URL.
        assertEquals(task.filePath, view.playUrl)
        assertTrue(File(view.playUrl!!).isFile)
        // leaving the player early in this short clip keeps a resume point inside it
        playing.pause()
        assertTrue(TestApp.waitFor { row(task.url)!!.watchTime == 0L })

        // A long press on the episode, then the dialog's confirm, deletes the row and the files.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, episodes.getString(ResourceIds.StyleIds.confirm))
        // Both the row and the file on disk must be gone.
        assertTrue(TestApp.waitFor { row(task.url) == null && !File(task.filePath!!).exists() })
    }

    @Test
    fun oldTaskIsMovedAtStart() {
        // A done task of the old downloader in V3Download.db, on an install not yet migrated.
        val old = com.obleza.downloader.db.DownloadEntity("http://old.example/ep1.m3u8", "旧视频")
        old.state = 7
        old.videoId = 1001
        old.percent = 100f
        old.filePath = "/old/ep1/index.m3u8"
        old.fileDirPath = "/old/ep1"
        old.episodeName = "第1集"
        // insert returns the new row id, so a value above 0 shows the row was written.
        assertTrue(DatabaseManager.getInstance()!!.insert(old) > 0)
        // Resets the flag so initDownloader does the move again.
        SPUtils.getInstance().put("isChangeDownloadManagerDatabase", false)

        (app as BaseApplication).initDownloader()

        // The flag turning true is the sign that the move has finished.
        assertTrue(TestApp.waitFor { SPUtils.getInstance().getBoolean("isChangeDownloadManagerDatabase") })
        val moved = row(old.url)!!
        // The old state becomes status and fileDirPath becomes fileRootPath; videoId, filePath and
        // episodeName carry over unchanged.
        assertEquals(listOf(7, 1001L, "/old/ep1/index.m3u8", "/old/ep1", "第1集"),
            listOf(moved.status, moved.videoId, moved.filePath, moved.fileRootPath, moved.episodeName))
        // The old table must be empty after the move.
        assertTrue(DatabaseManager.getInstance()!!.allTasksWithM3U8!!.isEmpty())
    }

    // ---- helpers ----

    /** The download screen reads free space with StatFs on the mounted external storage. */
    private fun setFreeSpace(bytes: Long) {
        // Marks external storage as mounted, so the screen reads the StatFs values registered
        // below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.reset()
        // Arguments are total, free and available blocks of 4096 bytes; total is twice the free
        // count. For 8 GiB this gives 2,097,152 free blocks and 4,194,304 in total.
        ShadowStatFs.registerStats(com.blankj.utilcode.util.PathUtils.getExternalStoragePath(),
            (bytes / 4096 * 2).toInt(), (bytes / 4096).toInt(), (bytes / 4096).toInt())
    }

    /**
     * first throws if the server's data has no video with that id.
     */
    private fun sources(videoId: Long) = TestApp.server.data().getAsJsonArray("videos")
        .map { it.asJsonObject }.first { it["id"].asLong == videoId }.getAsJsonArray("sources")

    /**
     * episode indexes the source's episodes array, and {base} is replaced with the running
     * server's base URL.
     */
    private fun episodeUrl(videoId: Long, sourceId: Int, episode: Int): String =
        sources(videoId).map { it.asJsonObject }.first { it["id"].asInt == sourceId }
            .getAsJsonArray("episodes")[episode].asJsonObject["url"].asString
            .replace("{base}", TestApp.server.baseUrl())

    /** What the server serves for the episode: the segments of an HLS playlist, or the MP4. */
    private fun expectedParts(videoId: Long, sourceId: Int, episode: Int): List<ByteArray> {
        val url = episodeUrl(videoId, sourceId, episode)
        // A URL without .m3u8 is taken as one MP4 file.
        if (!url.contains(".m3u8")) return listOf(URL(url).readBytes())
        // Only lines ending in .ts count as segments, each resolved against the playlist URL.
        return URL(url).readText().lines().filter { it.endsWith(".ts") }
            .map { URL(URL(url), it).readBytes() }
    }

    private fun row(url: String): DownloadEntity? =
        DatabaseManager2.getInstance()?.queryEntity("url=?", arrayOf(url))

    /** Builds and runs each service the app started: Robolectric only records startService. */
    private fun runServices() {
        // Loops until no recorded service start is left.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            // getOrPut builds and creates each service class once and reuses it for later intents.
            val service = services.getOrPut(type) { Robolectric.buildService(type, intent).create().get() }
            service.onStartCommand(intent, 0, services.size)
        }
    }

    private fun openDownloadScreen(videoId: Long, sourceId: Int, skits: Boolean = false): VideoDownloadActivity {
        val intent = Intent(app, VideoDownloadActivity::class.java)
            .putExtra("videoId", videoId).putExtra("videoSourceId", sourceId).putExtra("videoDownload_skits", skits)
        return Robolectric.buildActivity(VideoDownloadActivity::class.java, intent).setup().get()
    }

    private fun tapEpisode(screen: VideoDownloadActivity, episode: Int) {
        val list = screen.findViewById<RecyclerView>(R.id.rv_episodes)
        // Waits until the list has more rows than the episode index, so the tap has a row.
        assertTrue(TestApp.waitFor { (list.adapter?.itemCount ?: 0) > episode })
        tapRow(list, episode)
    }

    /** From the download screen: a tap on the episode, then the download runs to done (7). */
    private fun download(videoId: Long, sourceId: Int, episode: Int, skits: Boolean = false): DownloadEntity {
        tapEpisode(openDownloadScreen(videoId, sourceId, skits), episode)
        val url = episodeUrl(videoId, sourceId, episode)
        // Runs services on each poll because the download only proceeds when the test delivers
        // their start commands.
        assertTrue("$url done", TestApp.waitFor(60) { runServices(); row(url)?.status == 7 })
        return row(url)!!
    }

    /** 已下载 → the video's album → its first episode: the episode screen and the player it starts. */
    private fun openEpisodes(videoId: Long): Pair<DownloadEpisodeActivity, Intent> {
        // Without the action extra the screen opens on the finished downloads, where
        // DownloadFinishedAdapter lists albums.
        val detail = Robolectric.buildActivity(DownloadDetailActivity::class.java).setup().get()
        val albums = recyclerWith(detail) { list ->
            (list.adapter as? DownloadFinishedAdapter)?.data?.any { it.videoId == videoId } == true
        }
        // Taps the album of videoId, which starts DownloadEpisodeActivity.
        tapRow(albums, (albums.adapter as DownloadFinishedAdapter).data.indexOfFirst { it.videoId == videoId })
        val episodes = Robolectric.buildActivity(DownloadEpisodeActivity::class.java,
            TestApp.nextStarted(detail)).setup().get()
        tapRow(recyclerWith(episodes) { (it.adapter?.itemCount ?: 0) > 0 }, 0)
        return episodes to TestApp.nextStarted(episodes)!!
    }

    private fun tapRow(list: RecyclerView, position: Int) {
        // Measures and lays out at 1080 by 1920, so view holders exist for the visible positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // One second lets the click's handlers run before the caller continues.
        TestApp.waitFor(1) { false }
    }

    private fun recyclerWith(activity: Activity, cond: (RecyclerView) -> Boolean): RecyclerView {
        var found: RecyclerView? = null
        // Walks the whole view tree again on each poll until a RecyclerView meets cond.
        assertTrue(TestApp.waitFor {
            found = findAll(activity.window.decorView).filterIsInstance<RecyclerView>().firstOrNull(cond)
            found != null
        })
        return found!!
    }

    private fun findAll(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it)) } else emptyList()

    /**
     * Gives an empty list when no dialog has been shown.
     */
    private fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.window?.decorView
        ?.let { findAll(it) }?.filterIsInstance<TextView>()?.map { it.text.toString() } ?: emptyList()

    private fun clickText(root: View, text: String) {
        // first throws if no TextView's text matches exactly.
        findAll(root).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
        TestApp.waitFor(1) { false }
    }
}
