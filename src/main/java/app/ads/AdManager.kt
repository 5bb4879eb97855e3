/*
 * Sets up the ad SDKs (Google Mobile Ads, Facebook Audience Network and IronSource) and holds the
 * shared test-mode switch that changes how they are set up and which placement IDs are used. init
 * must run first, because configureTestDevices and initMobileAds both read appContext and
 * testMode. The test device setup writes a request configuration that initMobileAds then builds
 * on, so these two calls must run in that order. Ad configs are kept through a Room DAO: saveAds
 * swaps the stored set and clearAdCache empties it.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.util.Log

import com.facebook.ads.AdSettings
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig
import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.integration.IntegrationHelper
import com.obleza.adutils.db.AdRoomUtils

import model.AdConfig
import model.AdInfo2

object AdManager {

    /** 测试模式开关 */
    var testMode: Boolean = false

    /** 是否为广告位配置测试 ID */
    private var useTestIds: Boolean = true

    /**
     * Lateinit, so reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var appContext: Application

    fun init(context: Application, testMode: Boolean = false, useTestIds: Boolean = true) {
        // The context and both flags are assigned before the two setup calls because both of those
        // calls read them; with the default useTestIds, turning testMode on also switches
        // getPositionId to test IDs.
        appContext = context
        this.testMode = testMode
        this.useTestIds = useTestIds
        configureTestDevices()
        initMobileAds()
    }

    fun configureTestDevices() {
        // In test mode, device hash lists go to both Google and Facebook; otherwise only the
        // Facebook test devices are cleared, and the Google request configuration is left as it
        // is.
        if (testMode) {
            val testDeviceIds = listOf(
                "B53B7E170565BA0164FE1579F2FE84E1",
                "4E0B508D75ED24EC25202750DE4EFCFC",
                "BB7376830A029AD4F32E096CF202D584",
                "585AB3C75F8A644E6F425845E59872CB"
            )
            // The new configuration holds only the test device IDs and replaces the global one;
            // initMobileAds later builds on it with toBuilder, so the IDs are kept.
            val config = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            MobileAds.setRequestConfiguration(config)

            // testMode is always true inside this branch, so debug build and test mode are both
            // switched on.
            AdSettings.setDebugBuild(testMode)
            AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CALLBACK_MODE)
            AdSettings.turnOnSDKDebugger(appContext)
            AdSettings.setTestMode(testMode)
            AdSettings.addTestDevices(
                listOf(
                    "8CA5FEB50C1947767FA7A1873F72C378",
                    "9678B3F09CC750E4C23CEDD4C70F73CB",
                    "4E0B508D75ED24EC25202750DE4EFCFC",
                )
            )
        } else {
            AdSettings.clearTestDevices()
        }
    }

    /** 清除广告缓存 */
    fun clearAdCache() {
        AdRoomUtils.getInstance().adDao().deleteAll()
    }

    /**
     * 广告类型名称
     */
    fun getAdTypeName(adType: Long): String = when (adType) {
        // Any code not listed, including a new type, falls through to 未知.
        1100000000L -> "开屏广告"
        1100000010L -> "新开屏广告"
        1100000001L -> "详情页插屏广告"
        1100000002L -> "详情页暂停广告"
        1100000008L -> "详情页插播广告"
        1100000011L -> "详情页Banner广告"
        1100000003L -> "解锁激励广告"
        1100000004L -> "解锁插屏广告"
        1100000005L -> "下载激励广告"
        1100000006L -> "下载插屏广告"
        1100000009L -> "Reopen广告"
        else -> "未知"
    }

    /** 构建广告请求 */
    fun buildAdRequest(): AdRequest {
        // Returns a plain request, so the only targeting comes from the global
        // RequestConfiguration.
        return AdRequest.Builder()
            .build()
    }

    /** 错误码转换 */
    fun mapErrorCode(errorCode: Int): Int {
        // Folds SDK codes into four outputs: 1000 gives 2, 1001 gives 3, 1002, 2000 to 2002 and
        // 3001 give 0, and anything else gives 1. For example, 2001 gives 0 and 404 gives 1.
        return when (errorCode) {
            1000 -> 2
            1001 -> 3
            1002 -> 0
            2000, 2001, 2002 -> 0
            3001 -> 0
            else -> 1
        }
    }

    /** 根据广告信息获取广告位 ID */
    fun getPositionId(adInfo: AdConfig): String {
        val positionId: String?
        if (testMode && useTestIds) {
            // 测试广告位 ID
            positionId = if (adInfo.platform == 1) {
                // Test IDs are used only when testMode and useTestIds are both true. Platform 1
                // uses the first table and any other platform uses the second; an adType with no
                // entry takes the table's else ID. For example, platform 1 with adType 8 gives the
                // same ID as 7 and 9.
                when (adInfo.adType) {
                    4 -> "ca-app-pub-3940256099942544/1033173712"
                    5 -> "ca-app-pub-3940256099942544/5224354917"
                    7, 8, 9 -> "ca-app-pub-3940256099942544/2247696110"
                    11 -> "ca-app-pub-3940256099942544/3419835294"
                    else -> "ca-app-pub-3940256099942544/6300978111"
                }
            } else {
                when (adInfo.adType) {
                    4 -> "5024156"
                    5 -> "5958103"
                    else -> "5024158"
                }
            }
        } else {
            // In live mode the config's own positionId is used as it is.
            positionId = adInfo.positionId
        }
        if (testMode) {
            Log.e("wbAd", "positionId -> $positionId")
        }
        // A null positionId throws NullPointerException here.
        return positionId!!
    }

    /** 初始化 MobileAds */
    fun initMobileAds() {
        // Starts from the current global configuration, so test device IDs set earlier are kept,
        // and then initializes the SDK.
        val config = MobileAds.getRequestConfiguration()
            .toBuilder()
            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE) // 关闭儿童保护
            .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)         // 关闭年龄限制
            .build()
        MobileAds.setRequestConfiguration(config)
        MobileAds.initialize(appContext)
    }

    /** 初始化IronSource */
    fun initIronSource(activity: Activity, appKey: String) {
        // Consent, metadata, adapter debugging and the user ID (the device advertiser ID) are all
        // set before IronSource.init is called.
        IronSource.setConsent(true)
        IronSource.setMetaData("do_not_sell", "false")
        IronSource.setMetaData("is_child_directed", "false")
        IronSource.setMetaData("Facebook_IS_CacheFlag","ALL")
        IronSource.setAdaptersDebug(testMode)
        val mUserId = IronSource.getAdvertiserId(activity)
        IronSource.setUserId(mUserId)
        // Registers interstitial, rewarded video and banner units; Ad Quality starts only from the
        // completion callback, so it never starts before mediation init finishes.
        IronSource.init(
            activity, appKey, {
                initIronSourceAdQuality(activity, appKey)
            },
            IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER
        )
    }

    /**
     * 初始化 IronSource Ad Quality SDK
     */
    private fun initIronSourceAdQuality(activity: Activity, appKey: String) {
        // Exceptions are caught and printed, so an Ad Quality failure does not leave the
        // IronSource init callback.
        try {
            val isAdQualityConfigBuilder = ISAdQualityConfig.Builder()
                .setTestMode(testMode)  // 设为 true 可开启测试模式
                .setLogLevel(ISAdQualityLogLevel.INFO)
            val config = isAdQualityConfigBuilder.build()
            IronSourceAdQuality.getInstance().initialize(activity, appKey, config)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 保存广告信息到数据库
     */
    fun saveAds(ads: ArrayList<AdInfo2>) {
        AdRoomUtils.getInstance().adDao().apply {
            // Replaces the stored set: an empty list leaves the table empty.
            deleteAll()
            insertAll(ads)
        }
    }

    /**
     * 控制IronSource广告
     */
    fun pauseAds(activity: Activity) {
        // Forwards the activity pause to IronSource; resumeAds is its counterpart.
        IronSource.onPause(activity)
    }

    /**
     * 控制IronSource广告
     */
    fun resumeAds(activity: Activity) {
        IronSource.onResume(activity)
    }

    fun validateIntegration(activity: Activity) {
        IntegrationHelper.validateIntegration(activity)
    }
}
