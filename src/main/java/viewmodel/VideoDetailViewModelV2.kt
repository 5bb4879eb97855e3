/*
 * Holds ad callbacks, source-list comparators and suspend helpers for a video detail screen that
 * read and write history and detail records through database DAOs. Both AdCallback subclasses
 * reach back into the passed view model for its reward or interstitial ad tools. They resume the
 * ad when it is shown and destroy the loader when it ends, and every event checks first whether
 * the activity is finishing or destroyed. The comparators order play sources in descending order.
 * The detail-save helper may evict one stored record before inserting, and it clears the entity's
 * source list around the insert.
 */
package viewmodel

import android.app.Activity
import model.AdInfo2
import adcallback.AdCallback
import com.blankj.utilcode.util.I_2
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.CommonVideoEntity
import com.obleza.webplayer.db.entity.HistoryEntity
import com.obleza.webplayer.db.entity.HomeEntity
import com.obleza.webplayer.network.response.PlayInfoResponse
import app.db.dao.HistoryDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.tools.PlayInfoCache
import app.tools.StoreUtils

class VideoDetailViewModelV2
{
	// Runs the given action when a reward ad ends, whether it completed or failed, and then
	// destroys the reward ad loader.
	class AdLoadCallback(
		private val activity: Activity,
		private val viewModel: VideoDetailViewModelV2,
		private val action: () -> Unit,
	) : AdCallback()
	{
		override fun onAdComplete()
		{
			super.onAdComplete()
			// Once the activity is finishing or destroyed, the action is skipped and the loader is
			// destroyed.
			if (activity.isFinishing || activity.isDestroyed)
			{
				viewModel.rewardAdTools?.destroyAdLoader()
				return
			}
			
			action()
			viewModel.rewardAdTools?.destroyAdLoader()
		}
		
		override fun onAdShown(type: Any?, vararg tag: Int)
		{
			super.onAdShown(type, *tag)
			if (activity.isFinishing || activity.isDestroyed)
				return
			
			viewModel.rewardAdTools?.resumeAd(activity)
		}
		
		override fun onAdError(error: Int)
		{
			super.onAdError(error)
			if (activity.isFinishing || activity.isDestroyed)
			{
				viewModel.rewardAdTools?.destroyAdLoader()
				return
			}
			
			// The action runs even on error, so the caller goes on without the ad.
			action()
			viewModel.rewardAdTools?.destroyAdLoader()
		}
	}
	
	// Calls onRewardedAction only if a reward was earned before completion; otherwise it reports
	// code 19 through onError.
	class AdShowCallback(
		private val activity: Activity,
		private val viewModel: VideoDetailViewModelV2,
		private val onError: (Int) -> Unit,
		private val onRewardedAction: () -> Unit,
	) : AdCallback()
	{
		/**
		 * onRewardEarned sets this and onAdComplete reads it, so the reward event must arrive
		 * before completion to count.
		 */
		private var rewarded = false
		
		override fun onAdComplete()
		{
			super.onAdComplete()
			if (activity.isFinishing || activity.isDestroyed)
			{
				viewModel.interstitialAdTools?.destroyAdLoader()
				return
			}
			
			if (rewarded)
				onRewardedAction()
			else
				onError(19)
			
			viewModel.interstitialAdTools?.destroyAdLoader()
		}
		
		override fun onAdShown(type: Any?, vararg tag: Int)
		{
			super.onAdShown(type, *tag)
			if (activity.isFinishing || activity.isDestroyed)
				return
			
			// While the view model flags an interstitial as showing, the ad is not resumed again.
			if (viewModel.isInterstitialShowing)
				return
			
			viewModel.interstitialAdTools?.resumeAd(activity)
		}
		
		override fun onAdError(error: Int)
		{
			super.onAdError(error)
			if (activity.isFinishing || activity.isDestroyed)
				return
			
			// Marks the view model as switching source before it destroys the loader and passes
			// the error code on.
			viewModel.isSourceSwitching = true
			viewModel.interstitialAdTools?.destroyAdLoader()
			onError(error)
		}
		
		override fun onRewardEarned(update: Int)
		{
			super.onRewardEarned(update)
			rewarded = true
		}
	}
	
	// The arguments are swapped so compareValues gives descending order; for example, weights 5
	// and 2 put 5 first.
	class PlayInfoWeightComparator : Comparator<PlayInfoResponse>
	{
		override fun compare(o1: PlayInfoResponse, o2: PlayInfoResponse): Int =
			compareValues(o2.weight, o1.weight)
	}
	
	class EpisodesCountComparator : Comparator<PlayInfoResponse>
	{
		/**
		 * A null episode list counts as zero, so sources without episodes go to the end.
		 */
		override fun compare(o1: PlayInfoResponse, o2: PlayInfoResponse): Int =
			compareValues(o2.episodes?.size ?: 0, o1.episodes?.size ?: 0)
	}
	
	private suspend fun loadDownloadAdContinuation(): AdInfo2? = null
	
	private suspend fun loadDownloadAdFallbackContinuation(): AdInfo2? = null
	
	suspend fun hasDownloadAdCallback(callback: (Boolean) -> Unit)
	{
		try
		{
			// Tries the fallback loader first and calls the primary loader only when the fallback
			// yields null, each on the IO dispatcher.
			val adConfig = withContext(Dispatchers.IO) { loadDownloadAdFallbackContinuation() } ?: withContext(Dispatchers.IO) { loadDownloadAdContinuation() }
			
			// The ad may only be shown once the first entry's start time has passed
			callback(adConfig?.adInfo?.let {
				// A null config or an empty list gives false; a first startTime of 1000 ms against
				// a current time of 2000 ms gives true.
				if (it.isEmpty())
					false
				else
					it.first().startTime <= System.currentTimeMillis()
			} ?: false)
		}
		catch (e: Exception)
		{
			// Any exception while loading is reported as no ad.
			e.printStackTrace()
			callback(false)
		}
	}
	
	// Missing detail fields fall back to empty text, false, or true for showEpisodeNumber.
	private fun buildHistoryEntity(viewModel: VideoDetailViewModelV2): HistoryEntity =
		viewModel.run {
			// watchedTimestamp is stored as 0 when the series is marked as ended.
			HistoryEntity(
				id = videoId,
				title = videoDetail?.title ?: "",
				cardViewPortraitCoverUrl = videoDetail?.cardViewPortraitCoverUrl ?: "",
				cardViewHorizontalCoverUrl = videoDetail?.cardViewHorizontalCoverUrl ?: "",
				playable = videoDetail?.playable ?: false,
				currentSourceIndex = currentSourceIndex,
				currentEpisodeIndex = currentEpisodeIndex,
				playableSourceList = videoDetail?.playableSourceList,
				showEpisodeNumber = videoDetail?.showEpisodeNumber ?: true,
				episodes = adjustedSourceList.episodes?.size,
				isSeriesEnd = videoDetail?.isSeriesEnd,
				watchedTimestamp = adjustedProgress.takeUnless { videoDetail?.isSeriesEnd == true } ?: 0L,
				totalWatchedTimestamp = adjustedSourceList.totalEpisodes.toLong()
			)
		}
	
	// Returns null when no history row exists for the entity's id.
	suspend fun initiatePlayInfoByHistoryFetch(historyDao: HistoryDao, entity: CommonVideoEntity): HistoryEntity? =
		historyDao.getByVideoId(entity.id)
	
	suspend fun initiatePlayInfoByHistoryApply(historyDao: HistoryDao, viewModel: VideoDetailViewModelV2) =
		historyDao.insert(buildHistoryEntity(viewModel))
	
	// Returns null when the DAO gives null or an empty list.
	suspend fun sortSourceByWeightHomeModelFetch(): HomeEntity? =
		WebPlayerRoomUtils.getInstance().homeDao.all?.firstOrNull()
	
	suspend fun updateVideoDetailVersionTask(entity: CommonVideoEntity)
	{
		try
		{
			with(WebPlayerRoomUtils.getInstance().videoDetailDao)
			{
				getAllVideoIds()?.run {
					// With 50 or more stored ids, the first id returned is evicted. Its source
					// file path goes to I_2.p, its cached play info is removed and its detail row
					// is deleted. This happens even if the entity being saved is already stored.
					if (size >= 50)
					{
						first().run {
							I_2.p(StoreUtils.getSourceFilePath(this))
							PlayInfoCache.removePlayInfo(this)
							
							deleteVideoDetail(this)
						}
					}
				}
				
				// Save the entity without its source list, then restore the list
				val oldSourceList = arrayListOf<PlayInfoResponse>()
				// A null or empty list is not cleared before the insert, and in both cases the
				// field afterwards becomes a new empty list.
				entity.sourcePlayList?.takeUnless { it.isEmpty() }?.let {
					oldSourceList.addAll(it)
					entity.sourcePlayList = null
				}
				
				insertVideoDetail(entity)
				
				// The field gets a new list holding the same elements, not the original list
				// instance.
				entity.sourcePlayList = oldSourceList
			}
		}
		catch (e: Exception)
		{
			// Failures during eviction or insert are printed and swallowed, so the caller cannot
			// tell whether the save happened.
			e.printStackTrace()
		}
	}
}
