/*
 * Builds album summaries from completed download tasks, and lists one album's completed tasks by
 * episode. Both methods query the download store on the IO dispatcher inside doAsync. Each reports
 * through its callback, passing an empty list when the work fails. getFinishAlbum also collects a
 * text of counts and outcome for diagnostics.
 */
package viewmodel

import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity
import com.obleza.webplayer.network.response.AlbumListItemResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取下载完成的所有专辑
 */
class DownloadAlbums : BaseViewModel() {

    fun getFinishAlbum(complete: (total: Int, albums: ArrayList<AlbumListItemResponse>, downloadEventStr: StringBuilder) -> Unit) {
        // Both callbacks read total, so a failure after it is set reports the real task count
        // alongside an empty album list.
        var total = 0
        val downloadEventStr = StringBuilder()
        doAsync({
            val tasks =
                withContext(Dispatchers.IO) {
                    // 状态 7 表示下载完成
                    WBDownloadUtils.queryTasksByFilter(
                        "state=?", arrayOf("7")
                    )
                }

            downloadEventStr.append("总下载完成个数：${tasks?.size ?: 0}")

            val albums = ArrayList<AlbumListItemResponse>()
            if (!tasks.isNullOrEmpty()) {
                total = tasks.size
                tasks.forEach { // 重置每个任务的标记为0
                    it.flag = 0
                }
                // groupBy keeps first-seen key order, so albums follow their first task in the
                // query result; videoIds 5, 3, 5 give album 5 with two tasks, then album 3.
                val src = tasks.groupBy { // 按videoId分组, k:下载专辑的videoId, v:List<DownloadEntity>
                    it.videoId
                }
                downloadEventStr.append(", 共${src.size}个专辑")
                src.keys.forEach { // k: Long 专辑id
                    val albumData = AlbumListItemResponse().apply {
                        videoId = it
                        this.albums = ArrayList()
                    }

                    src[it]?.forEach { // v: List<DownloadEntity>
                        // The name and cover fields are overwritten by each task, so the group's
                        // last task decides them, while albumCount and albumTotalLength add up
                        // every task.
                        albumData.apply {
                            name = it.videoName
                            picPath = it.coverFilePath
                            picUrl = it.coverUrl
                            albumCount++
                            albumTotalLength += it.fileSize
                        }

                        albumData.albums?.add(it)
                    }
                    albums.add(albumData) // 添加至所有专辑
                }
            }

            albums
        }, {
            downloadEventStr.append(", 回调success -> ${it.size}")
            complete(total, it, downloadEventStr)
        }, {
            downloadEventStr.append(", 回调fail")
            complete(total, ArrayList(), downloadEventStr)
        })
    }

    /**
     * 按视频id获取该专辑下下载完成的所有任务, 按episode排序
     */
    fun getAlbumByVideoId(videoId: Long, complete: (albums: ArrayList<DownloadEntity>) -> Unit) {
        doAsync({
            withContext(Dispatchers.IO) {
                val tasks = WBDownloadUtils.queryTasksByFilter(
                    "videoId=? AND state=?", arrayOf(
                        videoId.toString(), "7"
                    )
                ) ?: ArrayList()
                // sortedBy is stable, so tasks with equal episode keep query order. The copy
                // gives the ArrayList the callback expects.
                ArrayList(tasks.sortedBy { it.episode })
            }
        }, {
            complete(it)
        }, {
            // A failed query yields the same empty list as an album with no completed tasks, so
            // the caller cannot tell the two apart.
            complete(ArrayList())
        })
    }
}
