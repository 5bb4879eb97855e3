/*
 * Drives a rewarded ad. A load shows it through rewardAdTools unless the view model says to skip.
 * A reward verification sets adRewarded, and closing then reports onReward or onFail(19) before
 * destroying the loader.
 */
package viewmodel

import adcallback.AdCallback
import android.app.Activity

// 激励广告回调：获得奖励后关闭时回调 onReward，否则回调 onFail
class AdVideoCallback(
    private val activity: Activity,
    private val viewModel: VideoDetailViewModel,
    private val onFail: (Int) -> Unit,
    private val onReward: () -> Unit
) : AdCallback() {
    /**
     * Only onRewardVerify sets this, and onAdClosed reads it.
     */
    var adRewarded = false

    override fun onAdClosed() {
        super.onAdClosed()
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (adRewarded) {
                onReward()
            } else {
                onFail(19)
            }
            viewModel.rewardAdTools?.destroyAdLoader()
        }
    }

    override fun onAdFailed(code: Int) {
        super.onAdFailed(code)
        if (!activity.isFinishing && !activity.isDestroyed) {
            // On failure the view model is still marked as rewarded before the loader is
            // destroyed, and onFail receives the ad's own code.
            viewModel.setAdRewarded(true)
            viewModel.rewardAdTools?.destroyAdLoader()
            onFail(code)
        }
    }

    override fun onAdLoaded(ad: Any?, vararg tag: Int) {
        super.onAdLoaded(ad, *tag)
        if (viewModel.shouldSkipAd() || activity.isFinishing || activity.isDestroyed) {
            return
        }
        viewModel.rewardAdTools?.resumeAd(activity)
    }

    override fun onRewardVerify(code: Int) {
        super.onRewardVerify(code)
        adRewarded = true
    }
}
