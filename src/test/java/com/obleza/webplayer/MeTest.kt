/*
 * Robolectric tests that drive the Me tab's screens as a user would: history, favourites,
 * settings, cache cleaning, feedback, upgrade check, notice dialog, FAQ and share. Each test opens
 * a screen, acts on it through the helpers below, then checks the Room tables, the shown texts or
 * the intent started next. The tests share two kinds of state, the JSON data of TestApp.server and
 * the SPUtils preferences. setServerVersion records the server's original upgrade version, and
 * restore writes that version back and clears the preferences after every test. Dialog and row
 * helpers depend on waiting: confirm waits out fixed limits, and clickRow lays out the list before
 * it looks for a row.
 */
package com.obleza.webplayer

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.dialog.NoticeDialog
import app.dialog.UpgradeDialog
import app.tools.AppConstants
import app.tools.PlayInfoCache
import com.blankj.utilcode.util.SPUtils
import com.obleza.download.WBDownloadUtils
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.db.entity.FavoriteEntity
import com.obleza.webplayer.db.entity.HistoryEntity
import com.obleza.webplayer.fragment.MeFragment
import com.obleza.webplayer.widget.WBRadioGroupView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import settings.PlayerSettings

/** The Me tab: each job from the screen a user opens it from. */
@RunWith(AppTestRunner::class)
class MeTest {

    /**
     * A getter, not a stored value, so every access reads the "upgrade" object from whatever data
     * TestApp.server holds at that moment.
     */
    private val upgrade get() = TestApp.server.data().getAsJsonObject("upgrade")
    /**
     * The server's upgrade version from before this test changed it, or -1 while the test has not
     * changed it.
     */
    private var serverVersion = -1

    @After
    fun restore() {
        // Only when setServerVersion ran in this test, so tests that never touch the version leave
        // the server data as it is.
        if (serverVersion >= 0) upgrade.addProperty("versionNumber", serverVersion)
        SPUtils.getInstance().clear() // SPUtils keeps its preferences across the tests' apps
    }

    private fun setServerVersion(version: Int) {
        // Saves only the first original value, so openMain setting 1 and the test then setting 2
        // still lets restore write back the value from before the test.
        if (serverVersion < 0) serverVersion = upgrade.get("versionNumber").asInt
        upgrade.addProperty("versionNumber", version)
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        // Evaluates TestApp.server before the activity is built, so the server is in place before
        // the screen's first requests.
        TestApp.server
        // setup() runs the activity through create, start and resume, so the returned screen is
        // already showing.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): Intent {
        // The !! fails the test when the screen started nothing; a started screen of the wrong
        // class fails the assertion below.
        val next = TestApp.nextStarted(from)!!
        assertEquals(type.name, next.component!!.className)
        return next
    }

    private fun clickRow(list: RecyclerView, position: Int) {
        // Robolectric does no layout pass of its own: measuring and laying the list out at 1080 by
        // 1920 creates the view holders that findViewHolderForAdapterPosition needs.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** A user's taps on one screen come more than the 500 ms double-click window apart. */
    private fun tap(view: View) {
        // Under Robolectric this advances the clock by 600 ms instead of blocking, putting each
        // tap past the 500 ms window.
        SystemClock.sleep(600)
        view.performClick()
    }

    /** The confirm button of the screen's confirm dialog (BaseActivity.showConfirmDialog). */
    private fun confirm(activity: BaseActivity) {
        // A condition that is never true makes waitFor run to its full limit, giving the dialog
        // time to be shown; the second wait below gives the confirmed action time to finish.
        TestApp.waitFor(2) { false }
        // The cast fails the test if no fragment with the "errorDialog" tag is present.
        val dialog = activity.supportFragmentManager.findFragmentByTag("errorDialog") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.tv_confirm).performClick()
        TestApp.waitFor(1) { false }
    }

    @Test
    fun historyRowsListedOpenedAndDeleted() {
        val dao = WebPlayerRoomUtils.getInstance().historyDao
        // Two history rows, each with updateTime equal to its id.
        for (id in listOf(1001L, 1002L)) dao.insert(HistoryEntity().apply {
            videoId = id; name = "片$id"; updateTime = id
        })
        val screen = open(HistoryActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.L3)
        // The rows load asynchronously, so the count is polled rather than read once.
        assertTrue(TestApp.waitFor { list.adapter!!.itemCount == 2 })

        clickRow(list, 0)
        val play = next(screen, VideoPlayerActivity::class.java)
        val opened = play.getLongExtra("videoId", 0)
        // Either id is accepted, so the check does not depend on how the list orders its rows.
        assertTrue(opened == 1001L || opened == 1002L)

        // 编辑 in the header, pick one row, delete, confirm
        tap(screen.findViewById(R.id.header_edit))
        // In edit mode a row click selects the row instead of opening the player.
        clickRow(list, 0)
        tap(screen.findViewById(R.id.j2))
        confirm(screen)
        // Deleting the one selected row of two leaves one in both the table and the list.
        assertEquals(1, dao.all.size)
        assertEquals(1, list.adapter!!.itemCount)

        // select all, delete, confirm: the list is cleared
        tap(screen.findViewById(R.id.B2))
        tap(screen.findViewById(R.id.j2))
        confirm(screen)
        // isNullOrEmpty also passes if the DAO returns null instead of an empty list.
        assertTrue(dao.all.isNullOrEmpty())
        // The empty-state text shows once the last row is gone.
        assertTrue(TestApp.visibleTexts(screen).contains("您还没有浏览过视频！"))
    }

    @Test
    fun favouriteRowsListedOpenedAndDeleted() {
        val dao = WebPlayerRoomUtils.getInstance().favoriteDao
        dao.insert(FavoriteEntity().apply { videoId = 1001L; name = "星际远航"; updateTime = 1L })
        val screen = open(FavoriteActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.history_list)
        assertTrue(TestApp.waitFor { list.adapter!!.itemCount == 1 })
        assertTrue(TestApp.visibleTexts(screen).contains("星际远航"))

        clickRow(list, 0)
        // The favourite's id travels to the player as the "videoId" extra.
        assertEquals(1001L, next(screen, VideoPlayerActivity::class.java).getLongExtra("videoId", 0))

        tap(screen.findViewById(R.id.header_edit))
        tap(screen.findViewById(R.id.layout_select_all))
        tap(screen.findViewById(R.id.layout_delete))
        confirm(screen)
        assertTrue(dao.all.isNullOrEmpty())
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun settingsStoredAndReadBack() {
        val screen = open(SettingActivity::class.java)
        // WBRadioGroupView keeps its options in a RecyclerView as its first child, which is what
        // clickRow needs.
        fun radio(id: Int) = (screen.findViewById<WBRadioGroupView>(id).getChildAt(0) as RecyclerView)
        // 播放器解码 → 软解, shown on the settings page when back
        screen.findViewById<View>(R.id.layout_player_decoder_Ids).performClick()
        // Waits for the decoder picker to open before tapping one of its choices.
        TestApp.waitFor(1) { false }
        // Choosing soft decoding switches hard decoding off in PlayerSettings at once, before the
        // picker is left.
        screen.findViewById<View>(ResourceIds.IdIds.layout_soft).performClick()
        assertFalse(PlayerSettings.getInstance().isHardDecoderEnabled())
        // Going back closes the picker, and the settings row then shows the chosen decoder.
        screen.onBackPressedDispatcher.onBackPressed()
        TestApp.waitFor(1) { false }
        assertEquals("软解", screen.findViewById<TextView>(R.id.tv_player_decoder_hard_Ids).text.toString())

        // Setting isChecked runs the switch's listener; unchecked leads to isWifiOnly being true,
        // as asserted below.
        screen.findViewById<SwitchCompat>(R.id.switch_download_mode_Ids).isChecked = false
        // Option at position 2 yields a download task count of 2.
        clickRow(radio(R.id.ll_download_type_Ids), 2)
        clickRow(radio(R.id.ll_app_theme_Ids), 1) // 亮色主题: the host is light already, so no screen is recreated
        assertTrue(WBDownloadUtils.isWifiOnly)
        assertEquals(2, WBDownloadUtils.taskCount)
        assertEquals(1, SPUtils.getInstance().getInt(AppConstants.appTheme))

        // opened again, the screen reads back what was stored
        val again = open(SettingActivity::class.java)
        assertFalse(again.findViewById<SwitchCompat>(R.id.switch_download_mode_Ids).isChecked)
        assertEquals("软解", again.findViewById<TextView>(R.id.tv_player_decoder_hard_Ids).text.toString())
        // Reads the selection from each radio group's adapter data instead of the views.
        val adapterOf = { id: Int -> (again.findViewById<WBRadioGroupView>(id).getChildAt(0) as RecyclerView).adapter as com.obleza.webplayer.adapter.WBRadioAdapter }
        assertTrue(adapterOf(R.id.ll_download_type_Ids).data[2].isSelected())
        assertTrue(adapterOf(R.id.ll_app_theme_Ids).data[1].isSelected())
    }

    @Test
    fun cleaningTheCacheDropsTheCachedPlayInfo() {
        // A video detail row and a cached play info for the same id 3001, so cleaning has
        // something to drop.
        WebPlayerRoomUtils.getInstance().videoDetailDao.insertVideoDetail(CommonVideoEntity().apply { id = 3001L })
        PlayInfoCache.savePlayInfo(3001L, "[]")
        val screen = open(SettingActivity::class.java)
        screen.findViewById<View>(R.id.layout_clean_local_file_Ids).performClick()
        confirm(screen)
        // Cleaning runs asynchronously; the test waits until the cache returns null for that id.
        assertTrue(TestApp.waitFor { PlayInfoCache.getPlayInfo(3001L) == null })
    }

    @Test
    fun feedbackPostedAndListedFromServer() {
        openMain() // signed in, as a user who reaches 意见反馈 is
        val screen = open(SuggestActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits for the first load to end or for the list to fill; the outcome is not asserted,
        // only waited on.
        TestApp.waitFor { !screen.loadingView.isShown || list.adapter!!.itemCount > 1 }
        // The shown text is expected with braces where the input has square brackets, so the check
        // looks for the converted form.
        screen.findViewById<EditText>(R.id.et_input).setText("播放[卡顿]")
        screen.findViewById<TextView>(R.id.tv_send).performClick()
        // The posted feedback appears on the same screen without reopening it.
        assertTrue(TestApp.waitFor { TestApp.visibleTexts(screen).contains("播放{卡顿}") })

        // A second screen reloads the list from the server, which holds the reply text as well as
        // the posted feedback.
        val again = open(SuggestActivity::class.java)
        assertTrue(TestApp.waitFor { TestApp.visibleTexts(again).contains("感谢您的反馈，我们会尽快处理。") })
        assertTrue(TestApp.visibleTexts(again).contains("播放{卡顿}"))
    }

    @Test
    fun upgradeOfferedOnlyWhenServerVersionIsNewer() {
        openMain() // the main screen's load, at the app's own version code (1)
        val screen = open(SettingActivity::class.java)
        screen.findViewById<View>(R.id.layout_upgrade_Ids).performClick()
        // With the server at version 1 there is nothing newer, so the check shows the toast and no
        // UpgradeDialog.
        assertTrue(TestApp.waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.already_latest_version) })
        assertFalse(ShadowDialog.getLatestDialog() is UpgradeDialog)

        // Version 2 is newer than the app's 1, so the check now offers the upgrade.
        setServerVersion(2)
        val later = open(SettingActivity::class.java)
        later.findViewById<View>(R.id.layout_upgrade_Ids).performClick()
        assertTrue(TestApp.waitFor { ShadowDialog.getLatestDialog() is UpgradeDialog })
    }

    /** The main screen after its load, with no upgrade pending. */
    private fun openMain(): MainActivity {
        // Version 1 keeps an upgrade dialog from being offered, so the latest dialog on the main
        // screen is the notice.
        setServerVersion(1)
        val main = open(MainActivity::class.java)
        // The view pager's adapter is set once the main screen's load is done; the wait allows up
        // to 30.
        assertTrue(TestApp.waitFor(30) { main.findViewById<ViewPager2>(R.id.viewPager).adapter != null })
        return main
    }

    @Test
    fun noticeShownOnceAndNotAgainAfterDontShowAgain() {
        openMain()
        // The cast fails the test if the latest dialog is not the notice.
        val notice = ShadowDialog.getLatestDialog() as NoticeDialog
        assertTrue(notice.isShowing)
        // Checking the box before dismissing records the "don't show again" choice.
        notice.findViewById<AppCompatCheckBox>(R.id.noticeCheckbox).isChecked = true
        notice.dismiss()
        // Clears the remembered latest dialog, so the check below sees only dialogs shown by the
        // second openMain.
        ShadowDialog.reset()

        openMain()
        // Null means the second main screen showed no dialog at all, not only no notice.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun faqLoadsHelpPageAndShareOpensChooser() {
        WebPlayerRoomUtils.getInstance().homeDao.deleteAll() // the home config is fetched from the server
        val main = openMain()
        // The notice may be showing; it is dismissed if present.
        ShadowDialog.getLatestDialog()?.dismiss()
        // Page 3 of the main pager holds the MeFragment, which is waited for below.
        main.findViewById<ViewPager2>(R.id.viewPager).currentItem = 3
        assertTrue(TestApp.waitFor { main.supportFragmentManager.fragments.any { it is MeFragment && it.view != null } })
        val me = main.supportFragmentManager.fragments.first { it is MeFragment }.requireView()

        me.findViewById<View>(ResourceIds.IdIds.layoutAbout).performClick()
        // The intent the Me tab started is used to build the FAQ screen for real.
        val faq = open(CommonProblemActivity::class.java, next(main, CommonProblemActivity::class.java))
        val page = shadowOf(faq.webView).lastLoadedUrl
        // The loaded URL doubles as the failure message.
        assertTrue(page, page.startsWith(TestApp.server.baseUrl() + "html/faq/"))

        // the share text carries the shareUrl of the home config that the home screen stored
        assertTrue(TestApp.waitFor { WebPlayerRoomUtils.getInstance().homeDao.all.firstOrNull()?.shareUrl != null })
        me.findViewById<View>(ResourceIds.IdIds.layoutShare).performClick()
        // Takes the next started intent from the main activity's shadow, which is the chooser
        // wrapping the send intent.
        val share = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val send = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The share text ends with a space and the server's share URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(" " + TestApp.server.baseUrl() + "share"))
    }
}
