/*
 * Prepares a video's episode lists for display by walking every source in entity.sourcePlayList
 * and setting each episode's played, playing, title, videoTitle, lock-ad and download status
 * fields in place. Played state comes from the view model's history, and download status comes
 * from download tasks queried once per call for this video id. The display title depends on the
 * category: 3, then 2 or 4, then a helper for all others. The locked and unlocked branches differ
 * only in how showLockAd is set. Sources with no episodes are collected and removed after the
 * loop.
 */
package viewmodel

import android.text.TextUtils
import com.obleza.download.WBDownloadUtils
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.network.response.PlayInfoResponse
import app.tools.AppHelper

suspend fun dealWithEpisodeInfo(entity: CommonVideoEntity, viewModel: VideoDetailViewModel, clickEps: Int) {
    // With no play list the entity is left untouched.
    val sourcePlayList = entity.sourcePlayList ?: return
    val isLocked = viewModel.isLockEps(entity.lockEps)
    if (isLocked) {
        // Uses the longest source's episode count, so for categories 2 and 4 the lock boundary is
        // measured from the longest list even in shorter sources.
        val maxEpisodeCount = entity.sourcePlayList?.maxByOrNull { it.episodes?.size ?: 0 }?.episodes?.size ?: 0
        // 锁定分界的集索引
        val lockEps = if (entity.category == 2 || entity.category == 4) maxEpisodeCount - entity.lockEps else entity.lockEps - 1
        val removeItemList = arrayListOf<PlayInfoResponse>()
        // This is queried once, before the loops, and every episode below is matched against this
        // list.
        val downloadEntityList = WBDownloadUtils.queryTasksByFilter("videoId=? ", arrayOf(entity.id.toString()))
        for (i in sourcePlayList.indices) {
            val response = sourcePlayList[i]
            if (!response.episodes.isNullOrEmpty()) {
                for (j in 0 until response.episodes!!.size) {
                    val episodeInfo = response.episodes?.get(j)

                    // Played is matched on episode index j alone, so a history entry marks that
                    // index in every source.
                    val historyEntity1 = viewModel.getHistory()
                    episodeInfo?.played = historyEntity1?.episodeList?.find { it.episode == j } != null

                    // The clicked index is marked playing in each source, not just one.
                    episodeInfo?.playing = j == clickEps

                    // Untitled episodes get their 1-based position, so index 0 becomes "1".
                    episodeInfo?.title = if (TextUtils.isEmpty(episodeInfo?.title)) "${j + 1}" else episodeInfo?.title

                    // Category 3 appends 期 unless the title already has it, and categories 2 and 4
                    // wrap the title as 第…集.
                    val title = if (entity.category == 3) {
                        if (episodeInfo?.title?.contains("期") == true) {
                            "${entity.name}  ${episodeInfo.title}"
                        } else {
                            "${entity.name}  " + episodeInfo?.title + "期"
                        }
                    } else if (entity.category == 2 || entity.category == 4) {
                        "${entity.name}  第${episodeInfo?.title}集"
                    } else {
                        AppHelper.resolveVideoName(entity.name ?: "", episodeInfo?.title, j)
                    }

                    // Category 3 locks from the start: entity.lockEps 3 gives boundary 2, so
                    // indices 0 to 2 show the lock ad.
                    if (entity.category == 3) {
                        episodeInfo?.showLockAd = isLocked && j <= lockEps
                    } else if ((entity.category == 2 || entity.category == 4)) {
                        // Categories 2 and 4 lock from the end: a longest source of 10 episodes
                        // with entity.lockEps 3 gives boundary 7, so indices 7 to 9 show the lock
                        // ad.
                        episodeInfo?.showLockAd = isLocked && j >= lockEps
                    } else {
                        // Every other category shows the lock ad on all episodes.
                        episodeInfo?.showLockAd = isLocked
                    }

                    episodeInfo?.videoTitle = title

                    // A download task matches on source id and episode index. With no task,
                    // status falls back to 0.
                    val downEp = downloadEntityList?.firstOrNull { it.sourceId == response.id && it.episode == j }
                    episodeInfo?.status = downEp?.status ?: 0
                }

                // A source has downloads when any episode's status is neither 0, meaning no task,
                // nor 8.
                response.hasDownloads = response.episodes?.any { it.status != 0 && it.status != 8 } ?: false
            } else {
                // Empty sources are removed only after the loop, since removing them inside it
                // would shift the indices being walked.
                removeItemList.add(response)
            }
        }

        for (response in removeItemList) {
            entity.sourcePlayList?.remove(response)
        }
    } else {
        val removeItemList = arrayListOf<PlayInfoResponse>()
        val downloadEntityList = WBDownloadUtils.queryTasksByFilter("videoId=? ", arrayOf(entity.id.toString()))
        for (response in sourcePlayList) {
            if (!response.episodes.isNullOrEmpty()) {
                for (j in 0 until response.episodes!!.size) {
                    val episodeInfo = response.episodes?.get(j)
                    val historyEntity1 = viewModel.getHistory()
                    episodeInfo?.played = historyEntity1?.episodeList?.find { it.episode == j } != null

                    episodeInfo?.playing = j == clickEps

                    episodeInfo?.title = if (TextUtils.isEmpty(episodeInfo?.title)) "${j + 1}" else episodeInfo?.title

                    val title = if (entity.category == 3) {
                        if (episodeInfo?.title?.contains("期") == true) {
                            "${entity.name}  ${episodeInfo.title}"
                        } else {
                            "${entity.name}  " + episodeInfo?.title + "期"
                        }
                    } else if (entity.category == 2 || entity.category == 4) {
                        "${entity.name}  第${episodeInfo?.title}集"
                    } else {
                        AppHelper.resolveVideoName(entity.name ?: "", episodeInfo?.title, j)
                    }

                    episodeInfo?.videoTitle = title
                    // isLocked is false in this branch, so every lock flag is cleared.
                    episodeInfo?.showLockAd = isLocked

                    val downEp = downloadEntityList?.firstOrNull { it.sourceId == response.id && it.episode == j }
                    episodeInfo?.status = downEp?.status ?: 0
                }

                response.hasDownloads = response.episodes?.any { it.status != 0 && it.status != 8 } ?: false
            } else {
                removeItemList.add(response)
            }
        }

        for (response in removeItemList) {
            entity.sourcePlayList?.remove(response)
        }
    }
}
