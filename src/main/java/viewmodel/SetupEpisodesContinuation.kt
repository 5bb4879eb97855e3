/*
 * Prepares a video's episode lists for display in one pass over each source. It drops sources that
 * have no episodes, and for every other episode it sets the played, playing, title, video title,
 * lock-ad and download-status fields, then flags the source if it has downloads. The lock boundary
 * is computed once from the longest source, and the video's download tasks are queried once. Each
 * episode is matched to a task by source id and episode index. Empty sources are collected during
 * the loop and removed only after it, so the list being iterated is not changed mid-loop.
 */
package viewmodel

import android.text.TextUtils
import com.obleza.download.WBDownloadUtils
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.network.response.PlayInfoResponse
import kotlinx.coroutines.CoroutineScope
import app.tools.AppHelper

/**
 * 设置分集数据（移除无分集的播放源、标记播放与下载状态、标记广告、设置标题）
 */
internal class SetupEpisodesContinuation(
    private val entity: CommonVideoEntity,
    private val viewModel: VideoDetailViewModel,
    private val index: Int
) {
    suspend fun execute(scope: CoroutineScope) {
        // A null play list leaves the entity untouched.
        val playList = entity.sourcePlayList ?: return
        val isLockedEp = viewModel.isLockEps(entity.lockEps)
        // 锁定分集的边界序号，未锁定时为 -1
        val boundary = if (isLockedEp) {
            // The boundary uses the source with the most episodes, and a null episode list counts
            // as zero.
            val maxEpPlayList = playList.maxBy { it.episodes?.size ?: 0 }
            val totalEp = maxEpPlayList?.episodes?.size ?: 0
            // Example: 20 episodes and lockEps 5 give a boundary of 15 for categories 2 and 4,
            // and 4 otherwise.
            if (entity.category == 2 || entity.category == 4) totalEp - entity.lockEps else entity.lockEps - 1
        } else -1

        val tasks = WBDownloadUtils.queryTasksByFilter("videoId=? ", arrayOf(entity.id.toString()))
        val needRemovePlayers = ArrayList<PlayInfoResponse>()

        for (playInfo in playList) {
            val episodes = playInfo.episodes
            if (episodes.isNullOrEmpty()) {
                needRemovePlayers.add(playInfo)
                continue
            }
            val size = episodes.size
            for (i in 0 until size) {
                val episode = episodes[i]
                // Played is matched by episode index alone, so the same index is marked on every
                // source.
                episode.played = viewModel.getHistory()?.episodeList?.any { it.episode == i } == true
                episode.playing = i == index
                episode.title = if (TextUtils.isEmpty(episode.title)) "${i + 1}" else episode.title
                when (entity.category) {
                    3 -> {
                        episode.videoTitle = if (episode.title?.contains("期") == true) {
                            String.format("%s  %s", entity.name, episode.title)
                        } else {
                            String.format("%s  %s期", entity.name, episode.title)
                        }
                        // Category 3 locks the first episodes, up to and including the boundary
                        // index, which is lockEps minus one.
                        episode.showLockAd = isLockedEp && i <= boundary
                    }
                    2, 4 -> {
                        episode.videoTitle = String.format("%s  第%s集", entity.name, episode.title)
                        // Categories 2 and 4 lock the last episodes, from the boundary index to
                        // the end.
                        episode.showLockAd = isLockedEp && i >= boundary
                    }
                    else -> {
                        episode.videoTitle = AppHelper.resolveVideoName(entity.name ?: "", episode.title, i)
                        // In other categories every episode gets the lock-ad flag when the video
                        // is locked.
                        episode.showLockAd = isLockedEp
                    }
                }
                val task = tasks?.find { it.sourceId == playInfo.id && it.episode == i }
                // An episode with no matching task gets status 0.
                episode.status = task?.status ?: 0
            }
            // A source has downloads when any of its episodes has a status other than 0 or 8.
            playInfo.hasDownloads = playInfo.episodes?.any { it.status != 0 && it.status != 8 } == true
        }
        if (needRemovePlayers.isNotEmpty()) {
            needRemovePlayers.forEach { entity.sourcePlayList?.remove(it) }
        }
    }
}
