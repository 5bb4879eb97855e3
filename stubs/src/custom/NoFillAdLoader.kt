// Stand-in for the loaders of the ad network with sourceType 1 (custom.*), an SDK the code does
// not name and that can't be had: every load answers "no fill" from the main thread, as a network
// with no ad would.
package custom

import adcallback.AdCallback
import android.app.Activity
import android.os.Handler
import android.os.Looper
import loader.AdLoader
import model.AdConfig

abstract class NoFillAdLoader : AdLoader() {

    override fun loadAd(activity: Activity, adInfo: AdConfig, callback: AdCallback) {
        super.loadAd(activity, adInfo, callback)
        Handler(Looper.getMainLooper()).post {
            if (isDestroyed) return@post
            finishLoading()
            reportLoadError(adInfo, NO_FILL)
            callback.onAdLoadFailed(NO_FILL)
        }
    }

    companion object {
        const val NO_FILL = 3
    }
}
