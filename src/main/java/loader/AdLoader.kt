package loader

import adcallback.AdCallback
import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import model.AdConfig
import java.lang.ref.WeakReference

/**
 * Loads and shows one ad of one platform config. CommonAdTools creates one per request and picks
 * the subclass by the config's adKind and sourceType.
 */
abstract class AdLoader {

    var callback: AdCallback? = null
        private set

    var adConfig: AdConfig? = null
        private set

    var isShowing: Boolean = false

    var isDestroyed: Boolean = false
        private set

    private var loaded = false
    private var loading = false
    private var activityRef: WeakReference<Activity>? = null

    /** The platform's placement, the config's unit id. */
    val placementName: String?
        get() = adConfig?.unitId

    /** Loaded and not destroyed. */
    open val isReady: Boolean
        get() = loaded && !isDestroyed

    /** An ad can be shown now. */
    open val isAdAvailable: Boolean
        get() = isReady

    open fun loadAd(activity: Activity, adInfo: AdConfig, callback: AdCallback) {
        this.activityRef = WeakReference(activity)
        this.adConfig = adInfo
        this.callback = callback
        isDestroyed = false
        loaded = false
        loading = true
    }

    open fun showAd(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /**
     * Shows the ad inside adRoot with the given layout type. Loaders that only show full-screen
     * report 14, as BannerAd does for a layout type it has no layout for.
     */
    open fun showIn(adRoot: ViewGroup, type: Int) {
        callback?.onError(14)
        destroy()
    }

    open fun destroy() {
        isDestroyed = true
        release()
    }

    open fun release() {
        loaded = false
        loading = false
        isShowing = false
    }

    fun isAdReady(): Boolean = isAdAvailable

    fun isAdLoading(): Boolean = loading

    fun isShowingIn(activity: Activity): Boolean = isShowing && activityRef?.get() === activity

    fun isCanceled(): Boolean = isDestroyed

    fun markLoaded() {
        loaded = true
    }

    /** The load has finished, with or without an ad. */
    fun notifyLoaded() {
        loading = false
    }

    fun finishLoading() {
        loading = false
    }

    fun reportLoadError(adInfo: AdConfig, errorCode: Int) {
        Log.e("wbAd", "${javaClass.simpleName} -> adId=${adInfo.adId} unit=${adInfo.unitId} error=$errorCode")
    }

    fun reportError(adInfo: AdConfig, errorCode: Int) = reportLoadError(adInfo, errorCode)

    /** A banner attached as layout type 7 is on screen. */
    fun attachTypeSeven() {
        isShowing = true
    }

    /** A banner attached as layout type 9 is on screen. */
    fun attachTypeNine() {
        isShowing = true
    }
}
