/*
 * Saves a video's detail row without its play-source list. When 50 or more entries already exist,
 * it first evicts one of them. Any exception is printed and swallowed.
 */
package viewmodel

import app.tools.PlayInfoCache
import app.tools.StoreUtils
import com.blankj.utilcode.util.FileUtils
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.network.response.PlayInfoResponse

/**
 * 保存视频详情（不含播放源列表），已保存 50 条及以上时先删除第一条记录及其缓存
 */
suspend fun VideoDetailViewModel.updateVideoDetailVersionCoroutine(videoDetailEntity: CommonVideoEntity) {
    try {
        val webRoomUtils = WebPlayerRoomUtils.getInstance()
        val videoPlayHistoryDao = webRoomUtils.videoDetailDao
        val playIds = videoPlayHistoryDao.getAllVideoIds()
        // Only one entry is evicted per call, even when far more than 50 ids are stored.
        if ((playIds?.size ?: 0) >= 50) {
            val historyId = playIds!!.first()
            FileUtils.delete(StoreUtils.getSourceFilePath(historyId))
            PlayInfoCache.removePlayInfo(historyId)
            videoPlayHistoryDao.deleteVideoDetail(playIds.first())
        }
        val sourcePlayList = videoDetailEntity.sourcePlayList
        val sourcePlayListTemp = ArrayList<PlayInfoResponse>()
        if (sourcePlayList != null && sourcePlayList.isNotEmpty()) {
            sourcePlayListTemp.addAll(sourcePlayList)
        }
        videoDetailEntity.sourcePlayList = null
        videoPlayHistoryDao.insertVideoDetail(videoDetailEntity)
        // The entity gets back a copy of its sources rather than null, and that copy is an empty
        // list if it had none.
        videoDetailEntity.sourcePlayList = sourcePlayListTemp
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
