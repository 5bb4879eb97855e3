/*
 * Drives MainActivity's tabs against the content server that TestApp.server starts, and checks
 * what each list holds, what a tap starts and when the server is asked again. Each test begins
 * with startMain, which stores the app mode flag in SPUtils and returns once the home list has
 * rows. The helpers read the adapters' data lists, find fragments by walking nested fragment
 * managers, and tap rows after scrolling them into view. The one test that adds videos to the
 * server's shared JSON removes them in a finally block, so later tests see the same data. Steps
 * that wait on the network use waitLong, which allows up to 60 seconds.
 */
package com.obleza.webplayer

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.tools.AppConstants
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.JsonParser
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.fragment.CategoryFragment
import com.obleza.webplayer.fragment.FindFragment
import com.obleza.webplayer.fragment.HomeFragment
import com.obleza.webplayer.fragment.HomeTabFragment
import com.obleza.webplayer.fragment.MoreFragment
import com.obleza.webplayer.fragment.RankingListFragment
import com.obleza.webplayer.network.response.CategorySearchTagResponse
import com.obleza.webplayer.widget.CategorySearchTagView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Browsing from MainActivity against the content server. */
@RunWith(AppTestRunner::class)
class BrowseTest {

    /**
     * Home opens on genre 1, page 1; the second start must come from what the first start stored,
     * so the server sees no extra home request.
     */
    @Test
    fun homeShowsGenresRowsPagesAndReadsItsCacheOnTheSecondOpen() {
        val main = startMain()
        val rows = list(main, R.id.rv_home_tab)
        // genre 1 (电影), page 1: carousel, then header + videos per row
        assertEquals(0, rows.first().adapterType)
        assertTrue(names(rows).containsAll(listOf("热门电影", "星际远航", "科幻动作")))
        // 浪漫爱情 is on page 2, so its absence shows that only page 1 is loaded so far.
        assertFalse(names(rows).contains("浪漫爱情"))
        // scrolling to the end loads page 2
        val recycler = recyclerOf(main, R.id.rv_home_tab)
        // The test relies on a scroll to the last adapter position to start the page 2 request;
        // without that request the wait below ends after 60 seconds and fails.
        recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
        assertTrue(waitLong { names(rows).contains("浪漫爱情") })
        // a tap on a video opens the video screen
        val video = rows.indexOfFirst { it.adapterType == 2 }
        click(recycler, video)
        // Robolectric only records the started intent, so no video screen is built here; only its
        // target class is compared.
        assertEquals(VideoPlayerActivity::class.java.name, TestApp.nextStarted(main)!!.component!!.className)
        main.finish()

        // The count of home requests is taken before the second start; an equal count afterwards
        // shows the new MainActivity filled its list without asking the server.
        val homeCalls = TestApp.server.calls().count { it == "POST /api/home" }
        val again = startMain()
        assertTrue(names(list(again, R.id.rv_home_tab)).contains("热门电影"))
        assertEquals(homeCalls, TestApp.server.calls().count { it == "POST /api/home" })
    }

    @Test
    fun categoryFiltersByTagAndYearAndLoadsMore() {
        // films of 2025 (the year the screen starts on): 5 喜剧 first, then 30 动作
        val videos = TestApp.server.data().getAsJsonArray("videos")
        // Adds 35 videos, all genre 1 and year 2025: i = 1..5 get tag 102 and names 喜剧片1..5, i =
        // 6..35 get tag 101 and names 动作片6..35. Their ids run from 5001 to 5035, which lets the
        // finally block find them by id > 5000.
        for (i in 1..35) videos.add(JsonParser.parseString(
            """{"id":${5000 + i},"version":1,"type_id":1,"genre":1,"tags":[${if (i <= 5) 102 else 101}],"year":2025,"category":1,
            "pic":"{base}media/pic/1.png","name":"${if (i <= 5) "喜剧片" else "动作片"}$i","sources":[]}""").asJsonObject)
        try {
            val main = startMain()
            // Setting the pager's currentItem to 1 creates the category fragment, which find then
            // locates.
            main.findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
            waitLong { find<CategoryFragment>(main) != null }
            val tagView = find<CategoryFragment>(main)!!.requireView().findViewById<CategorySearchTagView>(R.id.search_key_view)
            // all types of 2025: 24 a page
            assertTrue(waitLong { list(main, R.id.category_recycler).size == 24 && tagView.adapter?.itemCount == 2 })
            // tap 动作: only 动作 films, 24, and scrolling adds the other 6
            tapTag(tagView, 0, "动作")
            // Thirty 动作 films exist, so a full first page of 24 with every name starting 动作片 shows
            // the tag filter is applied before paging.
            assertTrue(waitLong { list(main, R.id.category_recycler).let { l -> l.size == 24 && l.all { it.name!!.startsWith("动作片") } } })
            val recycler = recyclerOf(main, R.id.category_recycler)
            recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
            // 24 on page 1 plus the remaining 6 on page 2 gives 30.
            assertTrue(waitLong { list(main, R.id.category_recycler).size == 30 })
            // tap 2024: the one 动作 film of 2024
            tapTag(tagView, 1, "2024")
            // Year tags are in filter row 1; with 动作 still selected, only one video matches 2024.
            assertTrue(waitLong { names(list(main, R.id.category_recycler)) == listOf("星际远航") })
        } finally {
            // Walks backwards, so removing index i does not shift the indexes still to visit.
            for (i in videos.size() - 1 downTo 0) if (videos[i].asJsonObject["id"].asLong > 5000) videos.remove(i)
        }
    }

    @Test
    fun welfareGenreOpensItsDramasWithTagsAndYears() {
        val main = startMain()
        main.findViewById<ViewPager2>(R.id.viewPager).currentItem = 2
        // Pager item 2 must show MoreFragment with a filled music_story_recycler before a row can
        // be tapped.
        assertTrue(waitLong { find<MoreFragment>(main) != null && list(main, R.id.music_story_recycler).isNotEmpty() })
        val more = recyclerOf(main, R.id.music_story_recycler)
        click(more, 0)
        val next = TestApp.nextStarted(main)!!
        assertEquals(OverseasDramasActivity::class.java.name, next.component!!.className)
        // The started intent is only recorded, so the test builds OverseasDramasActivity from it
        // and waits for its own list to load.
        val dramas = Robolectric.buildActivity(OverseasDramasActivity::class.java, next).setup().get()
        assertTrue(waitLong { list(dramas, R.id.overseas_recycler).isNotEmpty() })
        // any: the test accepts either of the two dramas and does not check their order.
        assertTrue(names(list(dramas, R.id.overseas_recycler)).any { it == "总裁的秘密" || it == "重生之逆袭" })
        // a skit opens the skits player
        click(recyclerOf(dramas, R.id.overseas_recycler), 0)
        assertEquals(VideoPlayerSkitsActivity::class.java.name, TestApp.nextStarted(dramas)!!.component!!.className)
    }

    @Test
    fun rankingTabsListTheirVideos() {
        val main = startMain()
        main.findViewById<ViewPager2>(R.id.viewPager).currentItem = 2
        assertTrue(waitLong { find<FindFragment>(main) != null })
        // FindFragment's inner pager item 1 holds the ranking list.
        find<FindFragment>(main)!!.requireView().findViewById<ViewPager2>(R.id.findViewPager).currentItem = 1
        // Elvis binds tighter than >, so a missing fragment, view or adapter counts as 0 items and
        // the wait keeps polling.
        assertTrue(waitLong { find<RankingListFragment>(main)?.view?.findViewById<RecyclerView>(R.id.ranking_recycler_view)?.adapter?.itemCount ?: 0 > 0 })
        val ranking = list(find<RankingListFragment>(main)!!.requireView().findViewById(R.id.ranking_recycler_view))
        // The exact order is checked, so a change in ranking order fails this test.
        assertEquals(listOf("山海之间", "星际远航", "迷雾追凶", "机甲少年", "城市猎人"), names(ranking))
    }

    @Test
    fun homeHeaderOpensItsSpecialTopic() {
        val main = startMain()
        val recycler = recyclerOf(main, R.id.rv_home_tab)
        // adapterType 1 marks a header row; the tap goes to its cl_image child, not to the row
        // view.
        val header = list(main, R.id.rv_home_tab).indexOfFirst { it.adapterType == 1 }
        recycler.findViewHolderForAdapterPosition(header)!!.itemView.findViewById<View>(R.id.cl_image).performClick()
        val next = TestApp.nextStarted(main)!!
        assertEquals(SpecialTopicActivity::class.java.name, next.component!!.className)
        val topic = Robolectric.buildActivity(SpecialTopicActivity::class.java, next).setup().get()
        assertTrue(waitLong { list(topic, R.id.special_topic_recycler).isNotEmpty() })
        // The topic's videos are compared in order.
        assertEquals(listOf("星际远航", "山海之间", "迷雾追凶"), names(list(topic, R.id.special_topic_recycler)))
    }

    @Test
    fun homePagesGoWithTheHomeTabAndComeBackWithIt() {
        val main = startMain()
        val tabs = main.findViewById<ViewPager2>(R.id.viewPager)
        for (tab in listOf(2, 3)) {
            // After each switch, waitFor with a body that never returns true simply lets two
            // seconds pass, so the pager can settle.
            tabs.currentItem = tab
            TestApp.waitFor(2) { false }
        }
        // two tabs away the home tab is let go, and its genre pages with it
        assertEquals(0, count(main.supportFragmentManager.fragments, HomeFragment::class.java))
        // The home fragment's child fragments are counted too, through the recursive count below.
        assertEquals(0, count(main.supportFragmentManager.fragments, HomeTabFragment::class.java))
        tabs.currentItem = 0
        // Coming back to tab 0 must rebuild the home list and fill it again.
        assertTrue(waitLong { main.findViewById<RecyclerView>(R.id.rv_home_tab)?.adapter?.itemCount ?: 0 > 0 })
    }

    /**
     * Counts matches across the whole fragment tree; the child manager of a fragment is read only
     * while that fragment is added.
     */
    private fun count(fragments: List<Fragment>, type: Class<*>): Int =
        fragments.sumOf { (if (type.isInstance(it)) 1 else 0) + (if (it.isAdded) count(it.childFragmentManager.fragments, type) else 0) }

    // ---- helpers ----

    /** The app's calls take long on a loaded machine: a minute at most. */
    private fun waitLong(done: () -> Boolean) = TestApp.waitFor(60, done)

    /** MainActivity as the app reaches it in full mode (the web-player shell sets appMode once the limit allows). */
    private fun startMain(): MainActivity {
        TestApp.server
        // Storing APP_MODE_KEY as true is what lets MainActivity start directly in full mode.
        SPUtils.getInstance().put(AppConstants.APP_MODE_KEY, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the pager adapter first and then for home rows, so callers can read genre 1's
        // first page at once.
        assertTrue(waitLong { main.findViewById<ViewPager2>(R.id.viewPager).adapter != null })
        assertTrue(waitLong { main.findViewById<RecyclerView>(R.id.rv_home_tab)?.adapter?.itemCount ?: 0 > 0 })
        return main
    }

    private fun recyclerOf(activity: Activity, id: Int): RecyclerView = activity.findViewById(id)

    /**
     * A view that is not there yet gives an empty list, so callers that poll can wait for it to
     * appear.
     */
    private fun list(activity: Activity, id: Int): List<CommonVideoEntity> =
        activity.findViewById<RecyclerView>(id)?.let { list(it) } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    private fun list(recycler: RecyclerView): List<CommonVideoEntity> =
        (recycler.adapter as BaseQuickAdapter<*, *>).data as List<CommonVideoEntity>

    /**
     * Null names become empty strings, so the lists can be compared without nulls.
     */
    private fun names(list: List<Any>): List<String> = list.map {
        when (it) {
            is CommonVideoEntity -> it.name ?: ""
            else -> it.toString()
        }
    }

    private fun click(recycler: RecyclerView, position: Int) {
        // A RecyclerView has view holders only for positions that are laid out, so an off-screen
        // position must be scrolled in before it can be found.
        recycler.scrollToPosition(position)
        TestApp.waitFor(5) { recycler.findViewHolderForAdapterPosition(position) != null }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Taps the tag named [name] in row [row] of the filter view. */
    @Suppress("UNCHECKED_CAST")
    private fun tapTag(view: CategorySearchTagView, row: Int, name: String) {
        // Each filter row holds its own nested rv_tag list; the outer row must be laid out, or the
        // !! fails.
        val tags = view.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<RecyclerView>(R.id.rv_tag)
        // indexOfFirst gives -1 for an unknown name, which makes the click fail.
        val position = ((tags.adapter as BaseQuickAdapter<*, *>).data as List<CategorySearchTagResponse>).indexOfFirst { it.name == name }
        click(tags, position)
    }

    private inline fun <reified T : Fragment> find(activity: FragmentActivity): T? =
        walk(activity.supportFragmentManager.fragments, T::class.java)

    private fun <T : Fragment> walk(fragments: List<Fragment>, type: Class<T>): T? {
        for (f in fragments) {
            // Searches depth first, parent before children, and returns the first match in
            // fragment-manager order.
            if (type.isInstance(f)) return type.cast(f)
            if (f.isAdded) walk(f.childFragmentManager.fragments, type)?.let { return it }
        }
        return null
    }
}
