/*
 * Reacts to an ad's lifecycle. Once the ad loads, it shows it through the view model's adTools.
 * When the ad closes or fails, it runs the caller's callback and then destroys the loader.
 */
package viewmodel

import adcallback.AdCallback
import android.app.Activity

// 广告回调：加载成功后展示，关闭或失败时回调并销毁广告
class AdShowCallback(
    private val activity: Activity,
    private val viewModel: VideoDetailViewModel,
    private val callback: () -> Unit
) : AdCallback() {

    override fun onAdClosed() {
        super.onAdClosed()
        // Nothing runs once the activity is finishing or destroyed, and that includes the callback
        // and the loader cleanup.
        if (!activity.isFinishing && !activity.isDestroyed) {
            callback()
            viewModel.adTools?.destroyAdLoader()
        }
    }

    override fun onAdFailed(code: Int) {
        super.onAdFailed(code)
        if (!activity.isFinishing && !activity.isDestroyed) {
            callback()
            viewModel.adTools?.destroyAdLoader()
        }
    }

    override fun onAdLoaded(ad: Any?, vararg tag: Int) {
        super.onAdLoaded(ad, *tag)
        if (!activity.isFinishing && !activity.isDestroyed) {
            viewModel.adTools?.resumeAd(activity)
        }
    }
}
