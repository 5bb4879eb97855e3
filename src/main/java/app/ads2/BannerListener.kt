/*
 * Relays LevelPlay events for a BannerAd onto the activity's UI thread, reading the ad's current
 * callback each time and skipping it when null. Besides loads, failures and clicks, it maps screen
 * presentation and dismissal to onOpened and onClosed while tracking isShowing.
 */
package app.ads2

import android.app.Activity
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import model.AdConfig

class BannerListener(
    val activity: Activity,
    val ad: BannerAd,
    val adInfo: AdConfig,
) : LevelPlayBannerListener {

    override fun onAdClicked(info: AdInfo?) {
        activity.runOnUiThread {
            ad.callback?.onClick()
        }
    }

    override fun onAdLeftApplication(info: AdInfo?) {}

    override fun onAdLoadFailed(e: IronSourceError?) {
        activity.runOnUiThread {
            // A result arriving after the ad was destroyed only repeats destroy, so no callback
            // fires late.
            if (ad.isDestroyed) {
                ad.destroy()
                return@runOnUiThread
            }
            ad.notifyLoaded()
            // A missing SDK error becomes -9999; the failure is reported, passed on, and the
            // banner destroyed, in that order.
            val errorCode = e?.errorCode ?: -9999
            ad.reportLoadError(adInfo, errorCode)
            ad.callback?.onError(errorCode)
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
            ad.callback?.onLoaded(ad.banner)
        }
    }

    override fun onAdScreenDismissed(info: AdInfo?) {
        activity.runOnUiThread {
            ad.isShowing = false
            ad.callback?.onClosed()
        }
    }

    override fun onAdScreenPresented(info: AdInfo?) {
        activity.runOnUiThread {
            ad.isShowing = true
            ad.callback?.onOpened()
        }
    }

}
