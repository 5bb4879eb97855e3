/*
 * Loads an ironSource banner from a copy of the standard size flagged adaptive, and hands SDK
 * events to an AdaptiveBannerListener. It later places the banner in a host view, or detaches and
 * releases it. loadAd must run before showIn: while banner is still null, showIn reports error 1
 * and destroys itself.
 */
package app.ads2

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import loader.AdLoader
import adcallback.AdCallback
import model.AdConfig

class AdaptiveBannerAd : AdLoader() {

    var banner: IronSourceBannerLayout? = null

    override fun loadAd(activity: Activity, adInfo: AdConfig, callback: AdCallback) {
        super.loadAd(activity, adInfo, callback)
        // A copy of the standard size, so the shared BANNER constant stays non-adaptive.
        val size = ISBannerSize(ISBannerSize.BANNER.description, ISBannerSize.BANNER.width, ISBannerSize.BANNER.height).apply { setAdaptive(true) }
        banner = IronSource.createBanner(activity, size)
        // The listener receives this call's callback argument directly rather than reading it back
        // from the loader.
        banner?.setLevelPlayBannerListener(AdaptiveBannerListener(activity, this, callback, adInfo))
        IronSource.loadBanner(banner)
    }

    override fun showIn(adRoot: ViewGroup, type: Int) {
        if (banner == null) {
            callback?.onError(1)
            destroy()
            return
        }
        with(adRoot) {
            // Clearing the root first leaves this banner as its only child, at full width and
            // wrapped height.
            removeAllViews()
            visibility = View.VISIBLE
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            addView(banner, params)
        }
    }

    override fun destroy() {
        super.destroy()
        val ad = banner ?: return
        (ad.parent as ViewGroup?)?.apply {
            removeAllViews()
            visibility = View.GONE
        }
        IronSource.destroyBanner(banner)
    }

}
