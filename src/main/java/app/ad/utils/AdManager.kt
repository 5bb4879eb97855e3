/*
 * Gives one shared entry point that loads and shows ads through a single lazily created
 * CommonAdTools. Callers run loadAd first, then show or resume with an activity once isAdReady
 * reports true. Load events are passed on to the caller's optional callback.
 */
package app.ad.utils

import android.app.Activity
import adcallback.AdCallback

object AdManager {

    val instance: AdManager
        get() = this

    private fun createCommonAdTools(): CommonAdTools {
        return CommonAdTools()
    }

    /**
     * Created on first use and then shared by every call, so all requests go through one tools
     * instance and its single current loader.
     */
    private val commonAdTools by lazy {
        createCommonAdTools()
    }

    fun isAdReady(): Boolean {
        return commonAdTools.isAdReady()
    }

    fun loadAd(activity: Activity,adId:Long, callback: AdCallback?) {
        // An ad that is already ready is reported as loaded at once, with no new request.
        if(isAdReady()){
            callback?.onAdLoaded()
            return
        }
        commonAdTools.requestAd(activity,adId,object : AdCallback() {
            override fun onAdLoadFailed(errorCode: Int) {
                super.onAdLoadFailed(errorCode)
                callback?.onAdLoadFailed(errorCode)
                destroy()
            }

            override fun onAdLoaded(any: Any?,vararg tag: Int) {
                super.onAdLoaded(any, *tag)
                callback?.onAdLoaded()
            }

            override fun onAdOpened() {
                super.onAdOpened()
                callback?.onAdOpened()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                callback?.onAdClicked()
            }

            override fun onAdComplete() {
                super.onAdComplete()
                callback?.onAdComplete()
                destroy()
            }
        })
    }

    fun destroy(){
        commonAdTools.destroyAdLoader()
    }

    fun show(activity: Activity) {
        resume(activity)
    }

    /**
     * Does nothing for a finishing or destroyed activity, or when no ad is ready.
     */
    fun resume(activity: Activity) {
        if(activity.isFinishing||activity.isDestroyed)return
        if(!commonAdTools.isAdReady())return
        commonAdTools.resumeAd(activity)
    }

}
