/*
 * Drives SearchActivity against TestApp's content server: hot words, result paging, the search
 * history, an empty query and the keyword that unlocks restricted mode. Each screen is started
 * through startSearch, which records its controller so closeAll can later destroy it as leaving
 * would. type fills the search box and sends the keyboard's search action, after first moving the
 * paused Robolectric clock forward. list reads an adapter's data, giving an empty list when the
 * view or adapter is absent. Tests that add to the server's data remove those additions again in
 * finally blocks.
 */
package com.obleza.webplayer

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.tools.AppConstants
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.JsonParser
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.event.RestartAppEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** Search from SearchActivity against the content server. */
@RunWith(AppTestRunner::class)
class SearchTest {

    @Test
    fun hotWordsShownAndASearchListsTheServersMatchesAndPages() {
        // 12 more videos named 星辰N: 10 on the first page, the rest on the second
        val videos = TestApp.server.data().getAsJsonArray("videos")
        // Adds 12 videos with ids 6001 to 6012, so a search for 星辰 gives 10 on the first page and
        // 2 on the second.
        for (i in 1..12) videos.add(JsonParser.parseString(
            """{"id":${6000 + i},"version":1,"type_id":1,"genre":1,"tags":[],"year":2024,"category":1,
            "pic":"{base}media/pic/1.png","name":"星辰$i","sources":[]}""").asJsonObject)
        try {
            val search = startSearch()
            // The hot-word list shows 4 entries.
            assertTrue(waitLong { list<Any>(search, R.id.hot_recycler).size == 4 })
            assertTrue(TestApp.visibleTexts(search).containsAll(listOf("山海之间", "迷雾追凶")))

            type(search, "星辰")
            assertTrue(waitLong { list<CommonVideoEntity>(search, R.id.search_result_recycler_view).size == 10 })
            val recycler = search.findViewById<RecyclerView>(R.id.search_result_recycler_view)
            // the list's full-page check runs delayed on the main looper: let its time pass, then scroll to the end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(waitLong {
                // The scroll sits inside the polled condition, so each poll scrolls to the end
                // again until the second page arrives and the list holds 12.
                recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
                list<CommonVideoEntity>(search, R.id.search_result_recycler_view).size == 12
            })
            // All 12 results match the word, not only the first page's 10.
            assertTrue(list<CommonVideoEntity>(search, R.id.search_result_recycler_view).all { it.name!!.startsWith("星辰") })
            // a tap on a result opens the video screen
            recycler.scrollToPosition(0)
            // After scrolling back to the top, waits for the first row's view holder to exist
            // before clicking it.
            TestApp.waitFor(5) { recycler.findViewHolderForAdapterPosition(0) != null }
            recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            assertEquals(VideoPlayerActivity::class.java.name, TestApp.nextStarted(search)!!.component!!.className)
        } finally {
            // Removes from the end backwards so removing an element does not shift the indices
            // still to be checked; only ids above 6000 are removed.
            for (i in videos.size() - 1 downTo 0) if (videos[i].asJsonObject["id"].asLong > 6000) videos.remove(i)
        }
    }

    @Test
    fun searchedWordsLandInHistoryTenAtMostAndClearAll() {
        var search = startSearch()
        // Eleven words, one more than the history keeps.
        for (i in 1..11) {
            type(search, "词$i")
            // one word at a time, as a user types: the history list shows it before the next
            waitLong { list<String>(search, R.id.history_recycler).firstOrNull() == "词$i" }
        }
        // Closing and starting a new screen makes the history come from storage, not from the
        // first screen's list.
        closeAll()
        search = startSearch()
        waitLong { list<String>(search, R.id.history_recycler).size == 10 }
        // Newest first: 词11 to 词2, with 词1, the oldest, dropped to keep ten.
        assertEquals((11 downTo 2).map { "词$it" }, list<String>(search, R.id.history_recycler))
        val history = list<String>(search, R.id.history_recycler)
        assertEquals("词11", history.first())
        assertFalse(history.contains("词1"))
        search.findViewById<View>(R.id.btn_delete).performClick()
        // the confirm dialog's ok
        TestApp.waitFor(2) { search.supportFragmentManager.findFragmentByTag("errorDialog")?.view != null }
        search.supportFragmentManager.findFragmentByTag("errorDialog")!!.requireView().findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(waitLong { list<String>(search, R.id.history_recycler).isEmpty() })
        closeAll()
        val again = startSearch()
        // Waits out the full limit, so a list that refilled late would still be caught by the
        // check below.
        TestApp.waitFor(3) { false }
        assertTrue(list<String>(again, R.id.history_recycler).isEmpty())
    }

    @Test
    fun anEmptySearchIsRefused() {
        val search = startSearch()
        val calls = TestApp.server.calls().size
        type(search, "")
        TestApp.waitFor(2) { false }
        // No result fragment was added and no /api/search call was made after the empty search.
        assertNull(search.supportFragmentManager.findFragmentByTag("SearchResult"))
        assertFalse(TestApp.server.calls().drop(calls).any { it.endsWith("/api/search") })
    }

    @Test
    fun inRestrictedModeAnAcceptedKeywordUnlocksAndAWrongOneSearches() {
        val restarts = ArrayList<RestartAppEvent>()
        // An object with a @Subscribe method, registered with EventBus to collect every
        // RestartAppEvent posted during the test.
        val listener = object {
            @Subscribe
            fun on(event: RestartAppEvent) { restarts.add(event) }
        }
        EventBus.getDefault().register(listener)
        val rule = TestApp.server.data().getAsJsonObject("limit")
        val entries = rule.getAsJsonArray("entries")
        // Appends one entry to the limit rule; the test then expects
        // BaseApplication.isPrivacyAccepted to become true on the main screen.
        entries.add(JsonParser.parseString("""{"channel":"","versionCode":0}"""))
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertTrue(waitLong { BaseApplication.isPrivacyAccepted() })

            var search = startSearch()
            // An ordinary word searches as usual: results are shown, no flag is stored and no
            // restart is posted.
            type(search, "星际")
            assertTrue(waitLong { list<CommonVideoEntity>(search, R.id.search_result_recycler_view).isNotEmpty() })
            assertFalse(SPUtils.getInstance().getBoolean(AppConstants.VERIFY_NUM_RESULT_KEY, false))
            assertTrue(restarts.isEmpty())

            closeAll()
            search = startSearch()
            // The accepted keyword closes the search screen, stores VERIFY_NUM_RESULT_KEY as true
            // and posts exactly one RestartAppEvent.
            type(search, "芝麻开门")
            assertTrue(waitLong { search.isFinishing })
            assertTrue(SPUtils.getInstance().getBoolean(AppConstants.VERIFY_NUM_RESULT_KEY, false))
            assertEquals(1, restarts.size)
            // the main screen reloads and is no longer restricted
            assertTrue(waitLong { !BaseApplication.isPrivacyAccepted() })
        } finally {
            // Removes the appended entry, the last one, and unregisters the listener even when an
            // assertion failed.
            entries.remove(entries.size() - 1)
            EventBus.getDefault().unregister(listener)
        }
    }

    // ---- helpers ----

    /** The app's calls take long on a loaded machine: a minute at most. */
    private fun waitLong(done: () -> Boolean) = TestApp.waitFor(60, done)

    /**
     * Controllers of the search screens started so far, kept so closeAll can take each through its
     * lifecycle.
     */
    private val opened = ArrayList<org.robolectric.android.controller.ActivityController<*>>()

    private fun startSearch(): SearchActivity {
        TestApp.server
        return Robolectric.buildActivity(SearchActivity::class.java).also { opened.add(it) }.setup().get()
    }

    /** Leaves the screens opened so far, as the back key does. */
    private fun closeAll() {
        // pause, stop and destroy in lifecycle order for every recorded screen; the list is then
        // emptied so no screen is destroyed twice.
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /** Types [word] in the search box and presses the keyboard's search key. */
    private fun type(search: SearchActivity, word: String) {
        // Robolectric's clock stands still: a user's searches are apart in time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val box = search.findViewById<EditText>(R.id.et_search)
        box.setText(word)
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Waits out a full limit so the search started by the editor action can run.
        TestApp.waitFor(1) { false }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> list(activity: SearchActivity, id: Int): List<T> =
        (activity.findViewById<RecyclerView>(id)?.adapter as BaseQuickAdapter<*, *>?)?.data as List<T>? ?: emptyList()
}
