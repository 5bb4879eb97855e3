/*
 * Tests the video detail and play screens through Robolectric, against the shared server from
 * TestApp. The expected titles, URLs and source counts are read from the server's own JSON. Each
 * test first calls home(), which clears the stored home row and waits until the first home tab
 * lists cards. A screen is then opened either by tapping a card or by calling an activity's start
 * method. Robolectric does not launch started activities, so the started intent is built into an
 * activity by hand. Player state is read from the MixPlayerView with id video_player. Loading
 * happens on other threads, so every check waits through TestApp.waitFor.
 */
package com.obleza.webplayer

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obleza.webplayer.adapter.HomeTabAdapter
import com.obleza.webplayer.adapter.VideoDetailEpisodeAdapter
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.fragment.HomeTabFragment
import com.rabbit.videoplayer.MixPlayerView
import formatting.TimeFormatter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Video detail and play, from the home screen, against the content server. */
@RunWith(AppTestRunner::class)
class VideoTest {

    @Test
    fun homeCardOpensTheVideoWithTheServersEpisodesAndSources() {
        val main = home()
        val rv = homeCards(main)
        // adapterType 2 picks the video cards. If video 1001 has no card, position is -1, no view
        // holder is found and the click line below fails on `!!`.
        val position = (rv.adapter as HomeTabAdapter).data.indexOfFirst { it.adapterType == 2 && it.id == 1001L }
        rv.scrollToPosition(position)
        // Always returns false, so it simply runs the main looper for a full second. This lets the
        // RecyclerView lay out the row it scrolled to.
        TestApp.waitFor(1) { false }
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val screen = build(TestApp.nextStarted(main)!!)
        assertEquals(1001L, screen.intent.getLongExtra("videoId", -1))
        val player = playerOf(screen)
        // A non-null playUrl means the detail load has finished and a source has been handed to
        // the player.
        assertTrue(TestApp.waitFor { player.playUrl != null })

        assertTrue(TestApp.visibleTexts(screen).contains("星际远航"))
        // The highest weight of the home config (source 1) plays first; its episodes are listed.
        assertEquals("线路1", screen.findViewById<TextView>(R.id.tv_source_name).text)
        // The titles must match the server's source-1 episodes one for one, in the same order.
        assertEquals(serverEpisodes(1001, 1).map { it["title"].asString }, episodes(screen).map { it.title })
        assertEquals(url(serverEpisodes(1001, 1)[0]), player.playUrl)
        screen.findViewById<View>(R.id.btn_source_select).performClick()
        // This is the dialog the source button opened. Its list gets a second of looper time to
        // fill before it is counted.
        val sources = org.robolectric.shadows.ShadowDialog.getLatestDialog()
            .findViewById<RecyclerView>(R.id.rv_dialog_tv_source_list)
        TestApp.waitFor(1) { false }
        assertEquals(2, sources.adapter!!.itemCount)
    }

    @Test
    fun pickedEpisodesKeepTheirOwnResumePointsAndFavouriteIsWritten() {
        val controller = open(home(), 1005)
        val screen = controller.get()
        val player = playerOf(screen)
        assertTrue(TestApp.waitFor { player.isPlaying })
        // episodes out of order (6 s each): 0 for 3 s, 2 for 2 s, 1 for 1 s, then the screen stops
        for ((episode, seconds) in listOf(0 to 3L, 2 to 2L, 1 to 1L)) {
            // Episode 0 already plays when the screen opens, so it is never picked.
            if (episode > 0) pickEpisode(screen, episode)
            // Each pick counts only once the player has both switched to that episode's URL and is
            // playing.
            assertTrue(TestApp.waitFor { player.playUrl == url(serverEpisodes(1005, 1)[episode]) && player.isPlaying })
            watch(seconds)
        }

        screen.findViewById<View>(R.id.btn_favorite).performClick()
        // Pausing and stopping the screen is what must write the history row checked below.
        controller.pause().stop()
        val db = WebPlayerRoomUtils.getInstance()
        // The write happens off the main thread. Episode 1, the last one picked, must end up as
        // the watched episode.
        assertTrue(TestApp.waitFor { db.historyDao.getByVideoId(1005)?.watchedEpisodePos == 1 })
        val history = db.historyDao.getByVideoId(1005)!!
        assertEquals(1, history.watchedSourceId)
        // Positions are compared in whole seconds. For example, the 3 s on episode 0 must be
        // stored as 3000 to 3999 ms, because 3000 / 1000 = 3.
        assertEquals(mapOf(0 to 3L, 2 to 2L, 1 to 1L), history.episodeList!!.associate { it.episode to it.startPosition / 1000 })
        // The favourite tap above must have stored exactly one row.
        assertEquals(1L, db.favoriteDao.countByVideoId(1005))
        val historyScreen = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertTrue(TestApp.waitFor { TestApp.visibleTexts(historyScreen).contains("已观看到：" + TimeFormatter.format(history.watchedTime)) })
        watch(1)
        screen.findViewById<View>(R.id.btn_favorite).performClick()
        // A null count is read as 0, so the second tap must leave no favourite row.
        assertEquals(0L, db.favoriteDao.countByVideoId(1005) ?: 0L)
    }

    @Test
    fun failingSourceMovesToTheNextThroughItsParser() {
        // The url is edited in the JSON that server.data() returns. It is put back in finally, so
        // a failed assertion does not leave the broken URL for later tests.
        val episode = serverEpisodes(1002, 1)[0]
        val good = episode["url"].asString
        episode.addProperty("url", "{base}media/gone/index.m3u8")
        try {
            val screen = open(home(), 1002).get()
            val player = playerOf(screen)
            // Source 1's first episode now fails, so the player must end up playing source 2's
            // first episode.
            assertTrue(TestApp.waitFor { player.playUrl == url(serverEpisodes(1002, 2)[0]) && player.isPlaying })
            assertEquals("线路2", screen.findViewById<TextView>(R.id.tv_source_name).text)
            // calls() lists the request lines the server received. The switch to source 2 must
            // have requested /parse.
            assertTrue(TestApp.server.calls().contains("GET /parse"))
        } finally {
            episode.addProperty("url", good)
        }
    }

    @Test
    fun lockedEpisodePlaysAfterTheAdStep() {
        val screen = open(home(), 1008).get()
        val player = playerOf(screen)
        assertTrue(TestApp.waitFor { player.isPlaying })
        // category 4, 12 episodes: the last 2 locked
        assertEquals(listOf(10, 11), episodes(screen).indices.filter { episodes(screen)[it].isShowLockAd })
        pickEpisode(screen, 11)
        TestApp.waitFor(1) { false }
        // Picking a locked episode shows the lock view instead of loading it. The player stays on
        // episode 0's URL.
        assertTrue(player.isLockAdShowing)
        assertEquals(url(serverEpisodes(1008, 1)[0]), player.playUrl)
        // The player's lock view: its tap starts the unlock ads (no ad is configured here, so they fail at once).
        (0 until player.childCount).map { player.getChildAt(it) }.first { it.isShown && it is TextView }.performClick()
        // After the unlock step fails through, episode 11 must be loaded and its lock flag
        // cleared.
        assertTrue(TestApp.waitFor { player.playUrl == url(serverEpisodes(1008, 1)[11]) })
        assertFalse(episodes(screen)[11].isShowLockAd)
    }

    @Test
    fun skitsPlayerOpensASkitsVideo() {
        val main = home()
        VideoPlayerSkitsActivity.start(main, 1009, "总裁的秘密", null)
        val screen = build(TestApp.nextStarted(main)!!)
        val player = playerOf(screen)
        // The skits screen is started with the video id and title only; it must still load source
        // 1's first episode.
        assertTrue(TestApp.waitFor { player.playUrl == url(serverEpisodes(1009, 1)[0]) })
        assertEquals("线路1", screen.findViewById<TextView>(R.id.tv_source_name).text)
    }

    /** The home screen, once its first tab lists the server's cards (the server's home config is then stored). */
    private fun home(): Activity {
        // Reading server forces its lazy start, so the app finds it running before MainActivity is
        // built.
        TestApp.server
        // A home row stored by an earlier test (same JVM) would be served as cache: have the app fetch the server's.
        WebPlayerRoomUtils.getInstance().homeDao.deleteAll()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        homeCards(main)
        return main
    }

    private fun homeCards(main: Activity): RecyclerView {
        var cards: RecyclerView? = null
        // The home tab may be a child fragment, so fragments are searched one level deep. More
        // than one child view means at least two cards are laid out.
        assertTrue(TestApp.waitFor {
            val fm = (main as MainActivity).supportFragmentManager
            val tab = fm.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
                .firstOrNull { it is HomeTabFragment && it.view != null }
            cards = tab?.view?.findViewById(R.id.rv_home_tab)
            (cards?.childCount ?: 0) > 1
        })
        return cards!!
    }

    /** What a card's tap calls, for a video of another tab. */
    private fun open(main: Activity, videoId: Long): ActivityController<Activity> {
        // The video is opened by calling the start method directly, with no card tap. The
        // controller is returned so a test can pause and stop the screen.
        VideoPlayerActivity.start(main, videoId)
        val next = TestApp.nextStarted(main)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
    }

    private fun build(intent: android.content.Intent): Activity =
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun playerOf(screen: Activity) = screen.findViewById<MixPlayerView>(R.id.video_player)

    private fun episodes(screen: Activity) =
        (screen.findViewById<RecyclerView>(R.id.rv_episode).adapter as VideoDetailEpisodeAdapter).data

    private fun pickEpisode(screen: Activity, index: Int) {
        val rv = screen.findViewById<RecyclerView>(R.id.rv_episode)
        rv.scrollToPosition(index)
        TestApp.waitFor(1) { false }
        // If the row was not laid out during the second of looper time, the holder is null and
        // `!!` throws.
        rv.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    /** Lets the playing video run on for [seconds] (the main clock moves on). */
    private fun watch(seconds: Long) {
        // idleFor moves the main looper's clock on and runs every task that falls due within that
        // span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /**
     * The video is found by id, then its source by id. first throws NoSuchElementException if
     * either is missing from the server data.
     */
    private fun serverEpisodes(videoId: Long, sourceId: Int): List<JsonObject> =
        TestApp.server.data().getAsJsonArray("videos").map { it.asJsonObject }.first { it["id"].asLong == videoId }
            .getAsJsonArray("sources").map { it.asJsonObject }.first { it["id"].asInt == sourceId }
            .getAsJsonArray("episodes").map { it.asJsonObject }

    /**
     * Episode URLs are stored with a {base} placeholder. It is swapped for the running server's
     * base URL so they compare with playUrl.
     */
    private fun url(episode: JsonObject) = episode["url"].asString.replace("{base}", TestApp.server.baseUrl())
}
