/*
 * Picks a platform config for an ad slot, builds the matching loader, loads it and later shows it,
 * reporting each step through an AdCallback. requestAd reads the slot record by id from the Room
 * DAO. loadAd then takes the first config with a unitId, checks its showTime, creates a loader
 * from adKind and sourceType and starts it. A failed load retries with the next config while more
 * than one remains. After a completed ad with a positive delay, every config's showTime is moved
 * forward and saved, which blocks later loads until that time.
 */
package app.ad.utils

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import adcallback.AdCallback
import com.obleza.adutils.db.AdRoomUtils
import custom.BannerAdLoader
import custom.FullScreenAdLoader
import custom.NativeAdLoader
import custom.RewardAdLoader
import download.RxHelper
import helper.TimeUtils
import loader.AdLoader
import app.ads.AdManager
import model.AdConfig
import model.AdInfo2
import app.ads2.AdaptiveBannerAd
import app.ads2.BannerAd
import app.ads2.InterstitialAd
import app.ads2.RewardedVideoAd

class CommonAdTools {
    /**
     * Current loader, replaced on each load attempt and cleared by destroyAdLoader; while it is
     * null, isAdReady and isAdLoading report false.
     */
    private var adLoader:AdLoader?=null
    /**
     * Slot id of the last requestAd call; showAd compares it with fixed ids to choose between
     * window and container display.
     */
    private var adId:Long?=null

    /***
     * 检查广告是否加载好了
     */
    fun isAdReady():Boolean{
        return adLoader?.isAdReady()?:false
    }

    /***
     * 查询当前加载者的状态
     */
    fun isAdLoading():Boolean{
        return adLoader?.isAdLoading()?:false
    }

    /***
     * 跟进配置加载广告
     */
    private fun loadAd(activity: Activity,adId:Long, adName:String,adContent: AdInfo2, callback: AdCallback){
        // Null when no entry has a non-empty unitId, which ends the request with code 21.
        val config=selectConfig(adContent)
        if(config==null){
            Log.e("wbAd","${adName} -> CommonAdTools ->当前并没有配置 -> ${adName}")
            callback.onAdLoadFailed(21)
            return
        }
        val nowTime=System.currentTimeMillis()
        // A stored showTime in the future rejects the load with code 24.
        if(nowTime<config.showTime){
            //未到展示时间
            val duration=config.showTime-System.currentTimeMillis()
            Log.e("wbAd","${adName} -> CommonAdTools -> 未到展示时间..."+TimeUtils.formatDuration(duration))
            callback.onAdLoadFailed(24)
            return
        }
        // Null when createAdLoader has no loader for the adKind and sourceType pair, reported as
        // code 22.
        adLoader=createAdLoader(config)
        if (adLoader == null) {
            Log.e("wbAd","${adName} CommonAdTools -> 找不到对应的AdLoader")
            callback.onAdLoadFailed(22)
            return
        }
        Log.e("wbAd","${adName} CommonAdTools -> 执行广告加载...")
        //开始加载...
        adLoader?.loadAd(activity,config, object : AdCallback() {
            override fun onAdLoadFailed(errorCode: Int) {
                super.onAdLoadFailed(errorCode)
                Log.d("wbAd","${adName} CommonAdTools -> onAdLoadFailed -> $errorCode")
                //查看广告平台Id的数量
                val countAdConfigSize:Int=adContent.adInfo?.takeIf { it.isNotEmpty() }?.let { configs ->
                    configs.count { !TextUtils.isEmpty(it.unitId) }
                }?:0
                // Example: entries with unitIds A, B and C. A fails, the count is 3, so A is
                // removed and B is tried. B fails, the count is 2, so C is tried. C fails, the
                // count is 1, so the error goes to the caller.
                if(countAdConfigSize>1){
                    //当前下一个平台的ID加载
                    adContent.adInfo?.remove(config)
                    loadAd(activity,adId,adName,adContent,callback)
                }else{
                    callback.onAdLoadFailed(errorCode)
                    // Once no other config with a unitId remains, the loader is kept for the two
                    // slot ids below and destroyed for all others.
                    when (adContent.adId) {
                        1100000009L,1100000001L -> {
                            //这两个广告位不销毁加载者
                        }
                        else -> {
                            destroyAdLoader()
                        }
                    }
                }
            }

            override fun onAdLoaded(any: Any?,vararg tag: Int) {
                super.onAdLoaded(any, *tag)
                Log.d("wbAd","${adName} CommonAdTools -> onAdLoaded..."+"${adLoader?.isAdReady()}")
                callback.onAdLoaded(any)
            }

            override fun onAdOpened() {
                super.onAdOpened()
                Log.d("wbAd","${adName} CommonAdTools -> onAdOpened...")
                callback.onAdOpened()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                Log.d("wbAd","${adName} CommonAdTools -> onAdClicked...")
                callback.onAdClicked()
            }

            override fun onAdComplete() {
                super.onAdComplete()
                Log.d("wbAd","${adName} CommonAdTools -> onAdComplete...")
                callback.onAdComplete()
                destroyAdLoader()
                //修改下次展示时间
                if(config.delaySeconds>0){
                    RxHelper.request<Int>{
                        val time=System.currentTimeMillis()+config.delaySeconds*1000L
                        if(time>0){
                            Log.d("wbAd","${adName}  开始更新显示时间..."+TimeUtils.formatTime(time))
                        }
                        //设置新的时间
                        val savedContent=AdRoomUtils.getInstance().adDao().findByAdId(adId)?:adContent
                        savedContent.adInfo?.forEach {
                            it?.showTime=time
                        }
                        AdRoomUtils.getInstance().adDao().update(savedContent)

                        // In test mode the first stored entry's showTime is read back and logged
                        // to check the update.
                        if (AdManager.testMode) {
                            val cacheAdInfo=AdRoomUtils.getInstance().adDao().findByAdId(adId)
                            val cacheConfig= cacheAdInfo?.adInfo?.let { configs ->
                                configs.firstOrNull()
                            }
                            val showTime=cacheConfig?.showTime?:0L
                            if(time>0){
                                Log.d("wbAd","${adName}  更新后的时间..."+TimeUtils.formatTime(showTime))
                            }
                        }
                        it.onNext(1)
                    }
                }
            }

            override fun onUserEarnedReward(rewardAmount: Int) {
                super.onUserEarnedReward(rewardAmount)
                Log.d("wbAd","${adName} CommonAdTools -> onUserEarnedReward...")
                callback.onUserEarnedReward(rewardAmount)
            }
        })
    }

    /***
     * 选择第一个有unitId的平台配置,并写入广告位的延迟时间
     */
    private fun selectConfig(adInfo: AdInfo2): AdConfig?{
        // TextUtils.isEmpty treats a null unitId like an empty one, so null entries and entries
        // without a unit id are skipped.
        val config=adInfo.adInfo.firstOrNull { !TextUtils.isEmpty(it?.unitId) }
        // The slot-level delay is copied onto the chosen entry so onAdComplete can read it from
        // the config alone.
        config?.delaySeconds = adInfo.delaySeconds
        return config
    }

    /****
     * 创建加载者
     */
    private fun createAdLoader(config: AdConfig): AdLoader?{
        // Chooses by adKind, then sourceType. sourceType 1 gives the custom loaders and 5 the
        // app.ads2 ones. Kinds 4 and 7 share one mapping, as do 8 and 9. Kind 11 supports only
        // sourceType 1, and any other pair returns null.
        return when (config.adKind) {
            5 -> {
                when (config.sourceType) {
                    1 -> {
                        RewardAdLoader()
                    }

                    5 -> {
                        RewardedVideoAd()
                    }

                    else -> {
                        null
                    }
                }
            }

            4 -> {
                when (config.sourceType) {
                    1 -> {
                        FullScreenAdLoader()
                    }

                    5 -> {
                        InterstitialAd()
                    }

                    else -> {
                        null
                    }
                }
            }

            6 -> {
                when (config.sourceType) {
                    1 -> {
                        BannerAdLoader()
                    }

                    5 -> {
                        BannerAd()
                    }

                    else -> {
                        null
                    }
                }
            }
            7 -> {
                when (config.sourceType) {
                    1 -> {
                        FullScreenAdLoader()
                    }
                    5 -> {
                        InterstitialAd()
                    }
                    else -> {
                        null
                    }
                }
            }
            8, 9 -> {
                when (config.sourceType) {
                    1 -> {
                        BannerAdLoader()
                    }
                    5 -> {
                        AdaptiveBannerAd()
                    }
                    else -> {
                        null
                    }
                }
            }
            11 -> {
                when (config.sourceType) {
                    1 -> {
                        NativeAdLoader()
                    }
                    else -> {
                        null
                    }
                }
            }
            else -> null
        }
    }


    /***
     * 请求广告
     */
    fun requestAd(activity: Activity, adId:Long, callback: AdCallback){
        this.adId=adId
        val adName=AdManager.getAdTypeName(adId)
        Log.e("wbAd","${adName} -> CommonAdTools -> 开始请求...")
        // Any earlier loader is destroyed first, so a new request replaces it rather than running
        // beside it.
        destroyAdLoader()
        val adInfo=AdRoomUtils.getInstance().adDao().findByAdId(adId)
        // A missing record and an empty config list both fail with code 21.
        if(adInfo?.adInfo.isNullOrEmpty()){
            Log.e("wbAd","${adName} -> CommonAdTools ->当前并没有配置 -> ${adName}")
            callback.onAdLoadFailed(21)
            return
        }
        loadAd(activity,adId,adName,adInfo!!,callback)
    }

    /***
     * 显示广告
     */
    fun showAd(container:ViewGroup?=null){
        // Returns without any report when there is no loader or no loader callback, since every
        // failure below goes through that callback.
        if(adLoader?.callback==null)return
        if(container==null){
            adLoader?.callback?.onAdLoadFailed(23)
            destroyAdLoader()
            return
        }
        val context=container.context
        val activity=TimeUtils.getActivity(context)
        // The activity is resolved from the container's context. A null container, a missing
        // activity or a loader already showing in it all fail with code 23 and drop the loader,
        // even for slots that show in a window.
        if(activity== null|| adLoader?.isShowingIn(activity)==true){
            adLoader?.callback?.onAdLoadFailed(23)
            destroyAdLoader()
            return
        }
        // These ids show in the activity window. Three other ids go into the container with a
        // second argument of 8, 9 or 6. Any other id, including a null adId, fails with code 23.
        if(adId==1100000000L
            ||adId==1100000010L
            ||adId==1100000001L
            ||adId==1100000003L
            ||adId==1100000004L
            ||adId==1100000005L
            ||adId==1100000006L
            ||adId==1100000009L){
            //显示到窗口...
            adLoader?.showAd(activity)
        }else if(adId==1100000002L){
            //显示到container
            adLoader?.showIn(container, 8)
        }else if(adId==1100000008L){
            //显示到container
            adLoader?.showIn(container, 9)
        }else if(adId==1100000011L){
            //显示到container
            adLoader?.showIn(container, 6)
        }else{
            adLoader?.callback?.onAdLoadFailed(23)
            destroyAdLoader()
        }
    }

    /***
     * 唤醒
     */
    fun resumeAd(activity: Activity){
        // Same guards as showAd but with no container: the ad shows in the activity window unless
        // the loader is already showing there.
        if(adLoader?.callback==null)return
        if(adLoader?.isShowingIn(activity)==true){
            adLoader?.callback?.onAdLoadFailed(23)
            destroyAdLoader()
            return
        }
        adLoader?.showAd(activity)
    }


    /***
     * 销毁
     */
    fun destroyAdLoader(){
        // Calling it with no loader does nothing, so it can run before every new request.
        adLoader?.destroy()
        adLoader=null
    }
}
