/*
 * Handles the global LevelPlay interstitial events for one InterstitialAd, posting most of them to
 * the activity's UI thread before calling the AdCallback. Load failures and show failures both end
 * in reportLoadError, onError and destroy. A normal close ends in onClosed and then destroy. Each
 * of these paths removes the global interstitial listener.
 */
package app.ads2

import android.app.Activity
import android.util.Log
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import adcallback.AdCallback
import model.AdConfig

class InterstitialListener(
    val activity: Activity,
    val ad: InterstitialAd,
    val callback: AdCallback,
    val adInfo: AdConfig,
) : LevelPlayInterstitialListener {

    override fun onAdClicked(info: AdInfo?) {
        Log.e("IS回调","插屏 -> onAdClicked..." + info?.adNetwork)
        activity.runOnUiThread {
            callback.onClick()
        }
    }

    override fun onAdClosed(info: AdInfo?) {
        Log.e("IS回调","插屏 -> onAdClosed..." + info?.adNetwork)
        activity.runOnUiThread {
            callback.onClosed()
            ad.destroy()
        }
    }

    override fun onAdLoadFailed(e: IronSourceError?) {
        activity.runOnUiThread {
            Log.e("wbAd","ISInterstitialAdUtils...onAdLoadFailed ${e?.errorMessage}")
            if (ad.isDestroyed) {
                ad.destroy()
                return@runOnUiThread
            }
            // Load failures without an SDK error use 999, unlike the -9999 used for show failures.
            val errorCode = e?.errorCode ?: 999
            ad.reportLoadError(adInfo, errorCode)
            ad.notifyLoaded()
            callback.onError(errorCode)
            ad.destroy()
        }
    }

    override fun onAdOpened(info: AdInfo?) {
        activity.runOnUiThread {
            callback.onOpened()
        }
    }

    override fun onAdReady(info: AdInfo?) {
        activity.runOnUiThread {
            Log.e("wbAd","ISInterstitialAdUtils...onAdReady")
            // markLoaded runs even for a destroyed ad; only the notification and onReady are
            // skipped then.
            ad.markLoaded()
            if (!ad.isDestroyed) {
                ad.notifyLoaded()
                callback.onReady()
            }
        }
    }

    override fun onAdShowFailed(e: IronSourceError?, info: AdInfo?) {
        activity.runOnUiThread {
            ad.isShowing = false
            val errorCode = e?.errorCode ?: -9999
            ad.reportLoadError(adInfo, errorCode)
            callback.onError(errorCode)
            ad.destroy()
        }
    }

    override fun onAdShowSucceeded(info: AdInfo?) {
        // Set directly on the calling thread, while a show failure resets it on the UI thread.
        ad.isShowing = true
    }
}
