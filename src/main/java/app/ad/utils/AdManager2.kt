package app.ad.utils

import adcallback.AdCallback
import android.app.Activity

/**
 * The interstitial that players and the web-player shell show between plays (slot 1100000001,
 * whose loader CommonAdTools keeps after a failure). One load is kept and reused: a screen asks
 * for it, gets onAdLoaded at once when one is ready, and shows it.
 */
object AdManager2 {

    private const val AD_ID = 1100000001L

    private val adTools = CommonAdTools()

    private var initialized = false

    /** The screen waiting for the current ad's events. */
    private var listener: AdCallback? = null

    val instance: AdManager2
        get() = this

    val isReady: Boolean
        get() = adTools.isAdReady()

    fun init(activity: Activity) {
        initialized = true
    }

    fun initialize(activity: Activity) = init(activity)

    fun isInitialized(): Boolean = initialized

    fun loadAd(activity: Activity, callback: AdCallback?) {
        listener = callback
        if (adTools.isAdReady()) {
            callback?.onAdLoaded(null)
            return
        }
        if (adTools.isAdLoading()) return
        adTools.requestAd(activity, AD_ID, object : AdCallback() {
            override fun onAdLoaded(ad: Any?, vararg tag: Int) {
                super.onAdLoaded(ad, *tag)
                listener?.onAdLoaded(ad, *tag)
            }

            override fun onAdLoadFailed(errorCode: Int) {
                super.onAdLoadFailed(errorCode)
                listener?.onAdLoadFailed(errorCode)
            }

            override fun onAdOpened() {
                super.onAdOpened()
                listener?.onAdOpened()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                listener?.onAdClicked()
            }

            override fun onAdComplete() {
                super.onAdComplete()
                listener?.onAdComplete()
            }
        })
    }

    fun prepare(activity: Activity, callback: AdCallback?) = loadAd(activity, callback)

    fun loadInterstitialAd(activity: Activity, callback: AdCallback?) = loadAd(activity, callback)

    fun load(activity: Activity) = loadAd(activity, null)

    fun showAd(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (!adTools.isAdReady()) {
            listener?.onAdLoadFailed(23)
            return
        }
        adTools.resumeAd(activity)
    }

    fun show(activity: Activity) = showAd(activity)

    fun showInterstitialAd(activity: Activity) = showAd(activity)

    fun release() {
        listener = null
        adTools.destroyAdLoader()
    }
}
