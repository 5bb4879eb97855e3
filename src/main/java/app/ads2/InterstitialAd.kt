/*
 * Loads and shows the ironSource interstitial through the SDK's global listener slot, which loadAd
 * fills and destroy clears. A capped placement ends the load at once with onClosed. An
 * interstitial the SDK already holds is reported ready without a new load request.
 */
package app.ads2

import android.app.Activity
import android.util.Log
import com.ironsource.mediationsdk.IronSource
import loader.AdLoader
import adcallback.AdCallback
import model.AdConfig

class InterstitialAd : AdLoader() {

    /**
     * Ready only when the loader's own state and the SDK both agree.
     */
    override val isReady: Boolean
        get() = super.isReady && IronSource.isInterstitialReady()

    override fun loadAd(activity: Activity, adInfo: AdConfig, callback: AdCallback) {
        super.loadAd(activity, adInfo, callback)
        if (IronSource.isInterstitialPlacementCapped(placementName)) {
            Log.e("wbAd", "ISInterstitialAdUtils...当前广告收到限制，无法使用...")
            callback.onClosed()
            destroy()
            return
        }

        Log.e("wbAd","ISInterstitialAdUtils...准备加载广告")
        IronSource.setLevelPlayInterstitialListener(InterstitialListener(activity, this, callback, adInfo))
        if (IronSource.isInterstitialReady()) {
            Log.e("wbAd","ISInterstitialAdUtils...已经准备完成，可以直接加载...")
            markLoaded()
            notifyLoaded()
            callback.onReady()
        } else {
            IronSource.loadInterstitial()
        }
    }

    override fun showAd(activity: Activity) {
        super.showAd(activity)
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial()
        } else {
            // If the SDK no longer holds an interstitial at show time, error 0 is reported and the
            // ad destroyed.
            callback?.onError(0)
            destroy()
        }
    }

    override fun destroy() {
        super.destroy()
        IronSource.removeInterstitialListener()
    }

}
