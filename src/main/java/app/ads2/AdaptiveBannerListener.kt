/*
 * Relays LevelPlay banner events for an AdaptiveBannerAd to its AdCallback. Load, failure and
 * click handling is posted onto the activity's UI thread. A load outcome that arrives after the ad
 * was destroyed only repeats destroy, so the caller hears nothing late.
 */
package app.ads2

import android.app.Activity
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import adcallback.AdCallback
import model.AdConfig

class AdaptiveBannerListener(
    val activity: Activity,
    val ad: AdaptiveBannerAd,
    val callback: AdCallback,
    val adInfo: AdConfig,
) : LevelPlayBannerListener {

    override fun onAdClicked(info: AdInfo?) {
        activity.runOnUiThread {
            callback.onClick()
        }
    }

    override fun onAdLeftApplication(info: AdInfo?) {}

    override fun onAdLoadFailed(e: IronSourceError?) {
        activity.runOnUiThread {
            if (ad.isDestroyed) {
                ad.destroy()
                return@runOnUiThread
            }
            ad.notifyLoaded()
            // A null SDK error is reported as -9999, both to the load-error report and to the
            // callback, and the ad is destroyed afterwards either way.
            val errorCode = e?.errorCode ?: -9999
            ad.reportLoadError(adInfo, errorCode)
            callback.onError(errorCode)
            ad.destroy()
        }
    }

    override fun onAdLoaded(info: AdInfo?) {
        activity.runOnUiThread {
            if (ad.isDestroyed) {
                ad.destroy()
                return@runOnUiThread
            }
            ad.markLoaded()
            ad.notifyLoaded()
            callback.onLoaded(ad.banner)
        }
    }

    override fun onAdScreenDismissed(info: AdInfo?) {
        // Unlike the load events, presentation state is set on the SDK's calling thread, not
        // posted to the UI thread.
        ad.isShowing = false
    }

    override fun onAdScreenPresented(info: AdInfo?) {
        ad.isShowing = true
    }

}
