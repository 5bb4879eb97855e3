/*
 * Loads a fixed-size ironSource banner, attaches it to a host view according to a layout type, and
 * detaches and releases it on destroy. Its listener reads the callback from this loader each time,
 * so events go to whatever callback the loader holds when they arrive. showIn needs loadAd to have
 * created the banner first.
 */
package app.ads2

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import android.view.Gravity
import loader.AdLoader
import adcallback.AdCallback
import model.AdConfig

class BannerAd: AdLoader() {

    var banner: IronSourceBannerLayout? = null

    override fun loadAd(activity: Activity, adInfo: AdConfig, callback: AdCallback) {
        super.loadAd(activity, adInfo, callback)
        // The shared BANNER size constant is passed as is, without an adaptive copy.
        banner = IronSource.createBanner(activity, ISBannerSize.BANNER)
        banner?.setLevelPlayBannerListener(BannerListener(activity, this, adInfo))
        IronSource.loadBanner(banner)
    }

    override fun showIn(adRoot: ViewGroup, type: Int) {
        if (banner == null) {
            callback?.onError(1)
            destroy()
            return
        }
        with(adRoot) {
            removeAllViews()
            visibility = View.VISIBLE
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
            // Layout types 7, 8 and 9 are supported; anything else is reported as an error
            when(type) {
                7 -> {
                    // Index 0 inserts the banner as the root's first child before the
                    // type-specific helper runs.
                    addView(banner, 0, params)
                    attachTypeSeven()
                }
                9 -> {
                    addView(banner, 0, params)
                    attachTypeNine()
                }
                8 -> {
                    addView(banner, 0, params)
                }
                else -> {
                    // For other types the banner was never added, so destroy cannot reach and hide
                    // the root through the banner's parent.
                    callback?.onError(14)
                    destroy()
                }
            }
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
