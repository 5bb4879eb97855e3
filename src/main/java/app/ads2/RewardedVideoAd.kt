/*
 * Wraps the IronSource LevelPlay rewarded-video API in the AdLoader lifecycle. loadAd installs one
 * SDK listener, then either reports a video the SDK already holds or asks the SDK to load one, and
 * showAd plays it. The listener turns SDK events into AdCallback calls, each posted to the
 * activity's UI thread. The adActive flag is shared by loadAd and the listener: once a video is
 * reported ready, it keeps later availability events from reporting it again or reporting a
 * failure, until the video closes or fails to show. release removes the SDK listener after a
 * close, a failure or a cancellation.
 */
package app.ads2

import android.app.Activity
import android.util.Log
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener
import loader.AdLoader
import adcallback.AdCallback
import model.AdConfig

class RewardedVideoAd : AdLoader() {
    /**
     * Set when a video is reported loaded or opens, and cleared on close or show failure; while it
     * is set, onAdAvailable and onAdUnavailable return early.
     */
    var adActive = false

    /**
     * True only when both the base loader and the SDK report a ready video.
     */
    override val isAdAvailable: Boolean
        get() = super.isAdAvailable && IronSource.isRewardedVideoAvailable()

    override fun loadAd(activity: Activity, adInfo: AdConfig, callback: AdCallback) {
        super.loadAd(activity, adInfo, callback)
        // A capped placement skips loading entirely and goes straight to dispatchFailure, which
        // also releases.
        if (IronSource.isRewardedVideoPlacementCapped(this.placementName)) {
            dispatchFailure()
            return
        }
        Log.e("wbAd", "ISRewardedAdUtils...准备加载广告")
        // The SDK holds a single rewarded-video listener; it is set before the cached check below
        // so that the open, reward and close events of either path reach it.
        IronSource.setLevelPlayRewardedVideoListener(object : LevelPlayRewardedVideoListener {
            override fun onAdAvailable(info: AdInfo?) {
                if (adActive) {
                    return
                }
                adActive = true
                Log.e("wbAd", "ISRewardedAdUtils -> onAdAvailable..." + adActive)
                activity.runOnUiThread {
                    // A load cancelled on the loader side is dropped: the listener is released and
                    // the callback hears nothing.
                    if (this@RewardedVideoAd.isCanceled()) {
                        release()
                        return@runOnUiThread
                    }
                    this@RewardedVideoAd.markLoaded()
                    this@RewardedVideoAd.finishLoading()
                    callback.onAdLoaded()
                }
            }

            override fun onAdClicked(placement: Placement?, info: AdInfo?) {
                activity.runOnUiThread { callback.onAdClicked() }
            }

            override fun onAdClosed(info: AdInfo?) {
                Log.e("wbAd", "ISRewardedAdUtils -> onAdClosed..." + info?.adNetwork)
                adActive = false
                activity.runOnUiThread {
                    callback.onAdClosed()
                    release()
                }
            }

            override fun onAdOpened(info: AdInfo?) {
                adActive = true
                isShowing = true
                activity.runOnUiThread { callback.onAdShown() }
            }

            override fun onAdRewarded(placement: Placement?, info: AdInfo?) {
                Log.e("wbAd", "ISRewardedAdUtils -> onAdRewarded..." + info?.adNetwork)
                activity.runOnUiThread { callback.onRewarded(10) }
            }

            override fun onAdShowFailed(error: IronSourceError?, info: AdInfo?) {
                isShowing = false
                adActive = false
                val errorCode = error?.errorCode
                val message = error?.errorMessage
                Log.e(
                    "wbAd",
                    "ISRewardedAdUtils -> onAdShowFailed..." + errorCode + ", " + message
                )
                activity.runOnUiThread {
                    // When the error is null, -9999 is used both for reportError and for the
                    // callback.
                    val code = error?.errorCode ?: -9999
                    this@RewardedVideoAd.reportError(adInfo, code)
                    callback.onAdFailed(code)
                    release()
                }
            }

            override fun onAdUnavailable() {
                if (adActive) {
                    return
                }
                Log.e("wbAd", "ISRewardedAdUtils -> onAdUnavailable..." + adActive)
                activity.runOnUiThread {
                    if (this@RewardedVideoAd.isCanceled()) {
                        release()
                        return@runOnUiThread
                    }
                    this@RewardedVideoAd.finishLoading()
                    // A failure to load is reported with code 3, after finishLoading.
                    callback.onAdFailed(3)
                    release()
                }
            }
        })
        // A video already cached by the SDK is reported loaded without a new request, and setting
        // adActive turns a later onAdAvailable from the SDK into a no-op.
        if (IronSource.isRewardedVideoAvailable()) {
            Log.e("wbAd", "ISRewardedAdUtils -> 有缓存广告，直接返回...")
            adActive = true
            markLoaded()
            finishLoading()
            callback.onAdLoaded()
        } else {
            IronSource.loadRewardedVideo()
        }
    }

    override fun showAd(activity: Activity) {
        super.showAd(activity)
        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo()
        } else {
            dispatchFailure()
        }
    }

    /**
     * Shared by the capped-placement path and the nothing-to-show path; it uses the loader's
     * callback property, so with no callback set only release runs.
     */
    fun dispatchFailure() {
        this.callback?.onRewarded(10)
        this.callback?.onAdClosed()
        release()
    }

    /**
     * Besides the base cleanup, this detaches the SDK listener so that events arriving after
     * release no longer reach this loader's callback.
     */
    override fun release() {
        super.release()
        IronSource.removeRewardedVideoListener()
    }
}
