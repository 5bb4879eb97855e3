/*
 * Exercises the app's databases through their own singletons: the web-player Room store, the ad
 * store, the current download table and the older download tables that start-up moves. The first
 * test drives WebViewModel.doHttpMain against the server to store the limit answer. It then raises
 * the server's mv to 2 to see a changed rule clear cached rows, and restores mv in finally. The
 * other checks insert rows with the same DAO calls the app uses and read them back. The migration
 * test resets the SPUtils flags first, then checks that old Room rows reach V3Download.db and
 * V3Download.db rows reach the table WBDownloadUtils queries.
 */
package com.obleza.webplayer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.download.db.DatabaseManager2
import com.blankj.utilcode.util.SPUtils
import com.obleza.adutils.db.AdRoomUtils
import com.obleza.download.WBDownloadUtils
import com.obleza.downloader.db.DatabaseUtils
import com.obleza.downloader.db.old.M3u8VideoDownloadDatabaseHelper
import com.obleza.downloader.db.room.DownloadRoomUtils
import com.obleza.downloader.db.v3.DatabaseManager
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.ApiVersionEntity
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.db.entity.FavoriteEntity
import com.obleza.webplayer.db.entity.HistoryEntity
import com.obleza.webplayer.db.entity.HomeEntity
import com.obleza.webplayer.db.entity.HotSearchEntity
import com.obleza.webplayer.db.entity.NoticeDetailEntity
import com.obleza.webplayer.db.entity.SearchKeyEntity
import com.obleza.webplayer.db.entity.VideoEpisodeEntity
import com.obleza.webplayer.db.entity.VideoRecommendEntity
import com.obleza.webplayer.db.entity.WebPlayListEntity
import com.obleza.webplayer.network.response.GenreResponse
import com.obleza.webplayer.network.response.HomeTabAdapterResponse
import com.obleza.webplayer.network.response.HotSearchItemResponse
import com.obleza.webplayer.network.response.PlayInfoResponse
import model.AdInfo2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import viewmodel.SplashViewModel
import viewmodel.WebViewModel

/** Each database opened through the app's own accessor, with the DAO calls the jobs make. */
@RunWith(AppTestRunner::class)
class DatabaseTest {

    @Test
    fun webPlayerDbKeepsWhatTheJobsStore() {
        TestApp.server
        val db = WebPlayerRoomUtils.getInstance()

        // the limit answer, stored at each start of the web shell; a changed rule (cc=1) clears the caches
        // and the stored row is the new answer
        fun start(): Boolean? {
            // ok stays null until one of the two callbacks runs; if the wait times out, start
            // returns null and the assertEquals(true, …) fails.
            var ok: Boolean? = null
            WebViewModel().doHttpMain({ ok = true }, { ok = false })
            TestApp.waitFor { ok != null }
            return ok
        }
        // Clears the stored answer, so this start writes a fresh row.
        db.limitDao.deleteAll()
        assertEquals(true, start())
        val limit = db.limitDao.limit!!
        // Expects mv 1 and the first entry's channel as the server's data holds them.
        assertEquals(listOf(1, "review"), listOf(limit.mv, limit.limit.data[0].channel))
        assertEquals("2", limit.av.first { it.id == 1000400010L }.version)
        // History row 900 and an empty home table prepare the check below: after the changed rule,
        // 900 must be gone and home filled again.
        db.historyDao.insert(HistoryEntity().apply { videoId = 900 })
        db.homeDao.deleteAll()
        val rule = TestApp.server.data().getAsJsonObject("limit")
        // mv goes from 1 to 2; the finally block puts 1 back because every test in the run shares
        // the server's data.
        rule.addProperty("mv", 2)
        try {
            assertEquals(true, start())
        } finally {
            rule.addProperty("mv", 1)
        }
        // Home rows come back from a new fetch, so the test waits for them before checking the
        // history row.
        assertTrue(TestApp.waitFor { db.homeDao.all.isNotEmpty() })
        assertNull(db.historyDao.getByVideoId(900))
        assertEquals(2, db.limitDao.limit!!.mv)
        db.limitDao.deleteAll()

        // history: a watched episode with its position, listed, then removed
        db.historyDao.insert(HistoryEntity().apply {
            videoId = 901; name = "剧"; updateTime = 2
            episodeList = arrayListOf(VideoEpisodeEntity().apply { episode = 3; sourceId = 1; startPosition = 5000 })
        })
        // The nested episode list comes back with its startPosition of 5000.
        assertEquals(5000L, db.historyDao.getByVideoId(901)!!.episodeList!![0].startPosition)
        assertTrue(db.historyDao.all.any { it.videoId == 901L })
        db.historyDao.deleteByVideoId(901)
        assertNull(db.historyDao.getByVideoId(901))

        // favourites
        db.favoriteDao.insert(FavoriteEntity().apply { videoId = 902; name = "收藏"; updateTime = 3 })
        assertEquals(1L, db.favoriteDao.countByVideoId(902))
        // queryFavorite returns the stored video id, 902, when the favourite exists.
        assertEquals(902L, db.favoriteDao.queryFavorite(902))
        assertTrue(db.favoriteDao.all.any { it.videoId == 902L && it.name == "收藏" })
        db.favoriteDao.deleteByVideoId(902)
        assertEquals(0L, db.favoriteDao.countByVideoId(902))

        // api versions, home config and a home genre page
        db.apiVersionDao.insert(ApiVersionEntity().apply { type = 77; version = 3 })
        assertEquals(3L, db.apiVersionDao.getByType(77)!!.version)
        db.homeDao.deleteAll()
        db.homeDao.insert(HomeEntity(0, "aoe", 0, arrayListOf(GenreResponse().apply { name = "电影"; id = 1 }), null))
        assertEquals("电影", db.homeDao.all.first().genres!![0].name)
        db.homeGenreDao.insert(HomeTabAdapterResponse().apply {
            adapterKey = "11"; genreId = 1; page = 1; version = 2
            datas = arrayListOf(CommonVideoEntity().apply { id = 903; name = "片" })
        })
        assertEquals("片", db.homeGenreDao.getByAdapterKey("11")!!.datas!![0].name)
        // The same page is found both by adapterKey "11" and by genre 1, page 1, version 2.
        assertEquals("11", db.homeGenreDao.getByGenreAndPageAndVersion(1, 1, 2)!!.adapterKey)

        // video detail with its sources, and the related list
        db.videoDetailDao.insertVideoDetail(CommonVideoEntity().apply {
            id = 904; name = "详情"; sourcePlayList = arrayListOf(PlayInfoResponse().apply { id = 6; weight = 1 })
        })
        assertEquals(6, db.videoDetailDao.getVideoDetailById(904)!!.sourcePlayList!![0].id)
        assertTrue(904L in db.videoDetailDao.allVideoIds)
        db.videoRecommendDao.insert(VideoRecommendEntity().apply { genreId = 5; data = arrayListOf(CommonVideoEntity().apply { id = 905 }) })
        assertEquals(905L, db.videoRecommendDao.getByGenreId(5)!!.data[0].id)

        // search keys and hot search
        db.searchKeyDao.deleteAll()
        db.searchKeyDao.insertSearchKey(SearchKeyEntity().apply { timestamp = 1; keywords = "旧" })
        db.searchKeyDao.insertSearchKey(SearchKeyEntity().apply { timestamp = 2; keywords = "新" })
        // The newest keyword comes first: timestamp 2 before timestamp 1.
        assertEquals(listOf("新", "旧"), db.searchKeyDao.getRecentKeywords(10))
        db.searchKeyDao.deleteOldestSearchKeys(1)
        // After deleteOldestSearchKeys(1), one of the two rows is left; the count does not show
        // which one.
        assertEquals(1L, db.searchKeyDao.countSearchKeys())
        db.hotSearchDao.clearAll()
        db.hotSearchDao.insert(HotSearchEntity().apply { data = arrayListOf(HotSearchItemResponse().apply { name = "热" }) })
        assertEquals("热", db.hotSearchDao.hotSearch!!.data[0].name)

        // the web play list, by category, and the notice
        db.webPlayListDao.insert(WebPlayListEntity().apply { videoName = "网"; url = "http://x/a.m3u8"; type = 7; playTime = 1 })
        // single() fails if category 7 holds no rows or several, so no other row of type 7 may
        // exist here.
        val web = db.webPlayListDao.queryByCategory(7).single()
        db.webPlayListDao.deleteById(web._id)
        assertTrue(db.webPlayListDao.queryByCategory(7).isEmpty())
        db.noticeDetailDao.insert(NoticeDetailEntity().apply { version = 8; title = "公告" })
        assertEquals("公告", db.noticeDetailDao.getNoticeByVersion(8)!!.title)
    }

    @Test
    fun adDbKeepsTheSplashAdsForTheScreens() {
        TestApp.server
        // an older stored ad version, so the start asks the server for the ads
        WebPlayerRoomUtils.getInstance().apiVersionDao.insert(ApiVersionEntity().apply { type = 1000400010; version = 1 })
        var ads: List<AdInfo2>? = null
        // ads stays null until the callback runs, and the wait below depends on that.
        SplashViewModel().doHttpSplash { ads = it }
        assertTrue(TestApp.waitFor { ads != null })
        val dao = AdRoomUtils.getInstance().adDao()
        assertTrue(ads!!.isNotEmpty())
        // The stored ad ids must equal the returned ones; both sides are sorted, so order does not
        // matter.
        assertEquals(ads!!.map { it.adId }.sorted(), dao.getAllAds().map { it.adId }.sorted())

        // what CommonAdTools reads and, after a shown ad, writes back
        val download = dao.findByAdId(1100000005L)!!
        assertEquals("reward_download", download.adInfo[0].advertisingId)
        // showTime is set on every nested entry; reading 12345 back after update shows the nested
        // list is saved.
        download.adInfo.forEach { it.showTime = 12345L }
        dao.update(download)
        assertEquals(12345L, dao.findByAdId(1100000005L)!!.adInfo[0].showTime)
    }

    @Test
    fun downloadTableKeepsTheTasks() {
        // The same url is saved twice; single() below fails if the second save adds a row instead
        // of updating the first.
        val task = com.obleza.download.db.DownloadEntity("http://x/v/906.m3u8", "片").apply {
            videoId = 906; episode = 2; sourceId = 3; status = 1; skitsStatus = 1
            header = hashMapOf("Referer" to "http://x/")
        }
        WBDownloadUtils.saveTask(task)
        task.status = 7
        task.filePath = "/d/906"
        WBDownloadUtils.saveTask(task)
        val stored = WBDownloadUtils.queryTasksByFilter("videoId=?", arrayOf("906"))!!.single()
        assertEquals(listOf(7, 2, 3, 1), listOf(stored.status, stored.episode, stored.sourceId, stored.skitsStatus))
        assertEquals("/d/906", stored.filePath)
        assertEquals("http://x/", stored.header!!["Referer"])
        // The row is removed through DatabaseManager2 and checked through WBDownloadUtils, so both
        // accessors must use the same table.
        DatabaseManager2.getInstance()!!.deleteByUrl(task.url)
        assertTrue(WBDownloadUtils.queryTasksByFilter("videoId=?", arrayOf("906"))!!.isEmpty())
    }

    @Test
    fun oldDownloadTasksMoveToTheNewTable() {
        val app = ApplicationProvider.getApplicationContext<Context>() as BaseApplication
        fun old(url: String, id: Long) = com.obleza.downloader.db.DownloadEntity(url, "旧片").apply {
            videoId = id; episode = 1; sourceId = 2; state = 7; percent = 100f; filePath = "/d/$id"; createTime = id
        }
        // Download.db (Room) rows go to V3Download.db, as BaseDownloadManager.init moves them
        DownloadRoomUtils.getInstance().downloadDao().insert(old("http://x/old/907.m3u8", 907))
        // Resets the flag so the move runs as on an install not yet moved.
        SPUtils.getInstance().put("isExchangeDBV14", false)
        var moved: List<*>? = null
        // moved stays null until exchangeDatabase reports the moved list.
        DatabaseUtils.exchangeDatabase { moved = it }
        assertTrue(TestApp.waitFor { moved != null })
        assertTrue(DownloadRoomUtils.getInstance().downloadDao().allTasks.isNullOrEmpty())
        // 908 goes straight into V3Download.db after the first move, so both 907 and 908 are there
        // for the start-up move.
        DatabaseManager.getInstance()!!.insert(old("http://x/old/908.m3u8", 908))
        assertEquals(setOf(907L, 908L), DatabaseManager.getInstance()!!.allTasksWithM3U8!!.map { it.videoId }.toSet())

        // the start-up move: V3Download.db rows land in the new VideoTable, the old rows go
        SPUtils.getInstance().put("isChangeDownloadManagerDatabase", false)
        app.initDownloader()
        // The flag turning true is the sign that initDownloader's move has finished.
        assertTrue(TestApp.waitFor { SPUtils.getInstance().getBoolean("isChangeDownloadManagerDatabase", false) })
        val moved2 = WBDownloadUtils.queryTasksByFilter("url LIKE ?", arrayOf("http://x/old/%"))!!
        assertEquals(setOf(907L, 908L), moved2.map { it.videoId }.toSet())
        // Status, percent and filePath carry over for each moved row.
        assertTrue(moved2.all { it.status == 7 && it.percent == 100f && it.filePath == "/d/${it.videoId}" })
        assertTrue(DatabaseManager.getInstance()!!.allTasksWithM3U8!!.isEmpty())

        // the oldest table, M3u8Download.db
        val oldest = M3u8VideoDownloadDatabaseHelper(app)
        oldest.markDownloadUpdateEvent(old("http://x/old/909.m3u8", 909))
        assertEquals("/d/909", oldest.getDownloadTask(909, 1, 2)!!.filePath)
        assertEquals(listOf(909L), oldest.getSuccessDownloads().map { it.videoId })
        // Empties the oldest table so its row does not remain for later tests.
        oldest.deleteAllDownloadInfos()
    }
}
