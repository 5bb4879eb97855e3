/*
 * Tests the web-player shell, WebPlayerActivity, and the screens it starts. These cover picking
 * local files, adding and playing a network URL, refusing an empty URL, starting a URL download
 * and entering the search keyword. openShell swaps the server's limit entries for a single entry
 * before building the shell, then waits for its tab pages. After each test, restoreLimit puts the
 * original entries back and clears SPUtils. Robolectric only records started activities and
 * services, so the tests check each recorded intent and build its target by hand.
 */
package com.obleza.webplayer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import app.dialog.AdConfirmDialog
import com.obleza.download.service.DownloadService
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.rabbit.videoplayer.MixPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The web-player shell, each job started from WebPlayerActivity as a user does. */
@RunWith(AppTestRunner::class)
class WebPlayerTest {

    /**
     * The controller is kept so a test can pause, resume or destroy the shell, as the local-file
     * test does to reopen it.
     */
    private lateinit var shellController: org.robolectric.android.controller.ActivityController<WebPlayerActivity>

    private val limit get() = TestApp.server.data().getAsJsonObject("limit")
    /**
     * This holds the server's original entries array, taken on the first openShell. It stays null
     * when a test never opens the shell, and then restoreLimit writes nothing back.
     */
    private var entries: com.google.gson.JsonArray? = null

    @After
    fun restoreLimit() {
        entries?.let { limit.add("entries", it) }
        com.blankj.utilcode.util.SPUtils.getInstance().clear() // the keyword's unlock outlives the test's app otherwise
    }

    /** The shell, loaded from the server, with its three tab pages built: the server's limit names every build. */
    private fun openShell(): WebPlayerActivity {
        // The `?:` keeps the first capture. Without it, a second openShell in the same test would
        // save the replacement array instead of the original.
        entries = entries ?: limit.getAsJsonArray("entries")
        limit.add("entries", com.google.gson.JsonParser.parseString("[{\"channel\": \"\", \"versionCode\": 0}]"))
        shellController = Robolectric.buildActivity(WebPlayerActivity::class.java).setup()
        val shell = shellController.get()
        // The pager's adapter is set only once the shell has loaded, which is when the tab pages
        // exist.
        assertTrue(TestApp.waitFor { shell.findViewById<ViewPager2>(R.id.view_pager).adapter != null })
        return shell
    }

    /** Shows tab [index] and returns its fragment once its views exist. */
    private fun tab(shell: WebPlayerActivity, index: Int): BaseFragment {
        shell.findViewById<ViewPager2>(R.id.view_pager).currentItem = index
        // This assumes shell.fragments is in the same order as the pager's pages.
        val page = shell.fragments[index]
        assertTrue(TestApp.waitFor { page.view != null && page.isResumed })
        return page
    }

    private fun list(page: BaseFragment, id: Int) = page.requireView().findViewById<RecyclerView>(id).adapter!!

    /** Opens the next activity [from] started, as the host would. */
    private fun <T : Activity> open(from: Activity, type: Class<T>): T {
        val next = TestApp.nextStarted(from)!!
        // A wrong screen fails here with both class names, rather than later on a missing view.
        assertEquals(type.name, next.component!!.className)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    /** The add button's ad step: confirm, then the (failing) ads fall through to the add screen. */
    private fun addThroughAdStep(shell: WebPlayerActivity, page: BaseFragment): AddNetworkVideoActivity {
        page.requireView().findViewById<android.view.View>(R.id.btn_select_and_play).performClick()
        // The cast throws if the latest dialog is not the ad confirm dialog.
        val dialog = ShadowDialog.getLatestDialog() as AdConfirmDialog
        dialog.findViewById<android.view.View>(R.id.tv_dialog_ad_confirm_sure).performClick()
        // The add screen is started from the shell, so the started intent is taken from the shell.
        return open(shell, AddNetworkVideoActivity::class.java)
    }

    private fun fill(add: AddNetworkVideoActivity, name: String, url: String) {
        add.findViewById<EditText>(R.id.et_net_name).setText(name)
        add.findViewById<EditText>(R.id.et_net_url).setText(url)
        add.findViewById<TextView>(R.id.btn_save).performClick()
    }

    private fun player(from: Activity): MixPlayerView {
        val play = open(from, WebVideoPlayerActivity::class.java)
        return play.findViewById(R.id.video_player)
    }

    @Test
    fun pickedLocalFilesAreKeptAndPlay() {
        // Clearing the stored rows makes the counts below start from zero.
        WebPlayerRoomUtils.getInstance().webPlayListDao.deleteAll()
        var shell = openShell()
        var page = tab(shell, 0)
        val files = listOf("holiday.mp4", "party.mp4").map { name ->
            page.requireView().findViewById<android.view.View>(R.id.cl_select_and_play).performClick()
            val pick = shadowOf(shell).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            assertEquals("video/*", pick.intent.type)
            val file = File(ApplicationProvider.getApplicationContext<Application>().filesDir, name)
            // The bytes run 0 to 127, then wrap to -128 and on, repeating every 256 across 2048
            // bytes.
            file.writeBytes(ByteArray(2048) { it.toByte() })
            // The picker's result hands back a file URI, as a document picker would return one.
            shadowOf(shell).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            file
        }
        assertEquals(2, list(page, R.id.rvLocalVideoList).itemCount)
        // the read grant outlives this run, so the stored rows still open after a restart
        assertEquals(files.map { Uri.fromFile(it) }, shell.contentResolver.persistedUriPermissions.map { it.uri })

        // opened again, the shell lists both; a long press and 确认 deletes one row, the other stays
        shellController.pause().stop().destroy()
        // openShell runs again, but entries already holds the original array, so the restore still
        // gets it back.
        shell = openShell()
        page = tab(shell, 0)
        val rows = page.requireView().findViewById<RecyclerView>(R.id.rvLocalVideoList)
        // After the restart the rows come from the database, so the test waits for both.
        assertTrue(TestApp.waitFor { rows.adapter!!.itemCount == 2 })
        // The list is measured and laid out at 1080×1920 by hand so that
        // findViewHolderForAdapterPosition can return row 0.
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        // kept is the path of the file that is not in row 0, the one that should survive the
        // delete.
        val kept = files.map { it.absolutePath } - Uri.parse(
            (rows.adapter as com.obleza.webplayer.adapter.web.LocalVideoListAdapter).getItem(0).url).path
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_confirm).performClick()
        // Category 1 is where the local rows are queried. Their URIs are reduced to paths to
        // compare with kept.
        val stored = { WebPlayerRoomUtils.getInstance().webPlayListDao.queryByCategory(1).map { Uri.parse(it.url).path } }
        assertTrue(TestApp.waitFor { stored() == kept })

        // After the delete, row 0 is the kept file.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val player = player(shell)
        // single() throws unless exactly one path is left. The player is handed the plain path,
        // not the file URI.
        assertEquals(kept.single(), player.playUrl)
        assertTrue(TestApp.waitFor { player.isPlaying })
    }

    @Test
    fun networkUrlAddedIsListedAndPlays() {
        val shell = openShell()
        val page = tab(shell, 1)
        val url = TestApp.server.baseUrl() + "media/hls/100101/index.m3u8"
        val add = addThroughAdStep(shell, page)
        fill(add, "网络片", url)
        // A valid save finishes the add screen.
        assertTrue(add.isFinishing)

        shellController.pause().resume() // back on the shell
        val rows = list(page, R.id.recycler_view)
        // The list must show the new row once the shell is back.
        assertTrue(TestApp.waitFor { rows.itemCount == 1 })
        page.requireView().findViewById<RecyclerView>(R.id.recycler_view).also {
            it.measure(0, 0); it.layout(0, 0, 1080, 1920)
        }.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val player = player(shell)
        // The URL plays exactly as it was typed.
        assertEquals(url, player.playUrl)
        assertTrue(TestApp.waitFor { player.isPlaying })
    }

    @Test
    fun emptyUrlIsRefused() {
        // Reading server starts it and applies its properties before the add screen is built.
        TestApp.server
        val add = Robolectric.buildActivity(AddNetworkVideoActivity::class.java).setup().get()
        fill(add, "网络片", "")
        assertEquals("请输入视频地址！", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        // Null and empty both count as "nothing stored" for category 2.
        assertTrue(WebPlayerRoomUtils.getInstance().webPlayListDao.queryByCategory(2).isNullOrEmpty())
    }

    @Test
    fun urlDownloadStartsAndShowsInDownloads() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // on Wi-Fi: downloads over mobile data are refused by default (仅WiFi下载)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val shell = openShell()
        val page = tab(shell, 2)
        val add = addThroughAdStep(shell, page)
        // The add screen opened from the download tab carries action=true.
        assertTrue(add.intent.getBooleanExtra("action", false))
        // the server holds the segments, so the download stays on the 下载中 page
        TestApp.server.segmentHold = java.util.concurrent.CountDownLatch(1)
        fill(add, "下载片", TestApp.server.baseUrl() + "media/hls/100101/index.m3u8")

        assertTrue(TestApp.waitFor { shadowOf(app).peekNextStartedService() != null }) // the download's service asked for
        // nextStartedService removes the intent that peekNextStartedService only looked at.
        val service = shadowOf(app).nextStartedService
        val downloads = open(add, DownloadDetailActivity::class.java)
        assertEquals(DownloadService::class.java.name, service.component!!.className)
        // Robolectric does not run started services itself. The service is built from the recorded
        // intent and given a start command with flags 0 and startId 1.
        Robolectric.buildService(DownloadService::class.java, service).create().startCommand(0, 1)
        downloads.findViewById<ViewPager2>(R.id.o7).currentItem = 1 // 下载中
        // The result is taken while the segments are still held, so the download is still in
        // progress when checked.
        val shown = TestApp.waitFor { TestApp.visibleTexts(downloads).any { it.contains("下载片") } }
        // The hold is released before asserting. A failure then does not leave the server's
        // segment requests blocked.
        TestApp.server.segmentHold!!.countDown()
        // On failure, the message lists the texts that were visible.
        assertTrue(TestApp.visibleTexts(downloads).toString(), shown)
    }

    @Test
    fun acceptedKeywordOpensMain() {
        val shell = openShell()
        shell.findViewById<EditText>(R.id.et_search).setText("芝麻开门")
        shell.findViewById<TextView>(R.id.btn_search).performClick()
        // Entering the keyword must start MainActivity.
        val next = TestApp.nextStarted(shell)!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
    }
}
