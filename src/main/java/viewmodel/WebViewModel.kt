/*
 * Runs the web player screen's startup checks, app key verification, local play list access and a
 * chain of reward and interstitial ads. doHttpMain refreshes the token if needed, rejects offline
 * or proxied networks, then syncs the limit record through getLimitResponse, stores the result of
 * LimitVerifier.checkLimit in BaseApplication, and asks isDisplaySystemMessage whether to notify.
 * Ad state is shared across calls in rewardAd, interstitialAd and rewarded, and loadRewardAd must
 * reset rewarded before each new reward request.
 */
package viewmodel

import android.app.Activity
import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import app.ad.utils.CommonAdTools
import app.tools.AppConstants
import app.tools.AppHelper
import app.tools.LimitVerifier
import app.tools.StoreUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.NetworkUtils
import com.obleza.webplayer.ResourceIds
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.LimitEntity
import com.obleza.webplayer.db.entity.WebPlayListEntity
import com.obleza.webplayer.network.common.CommonResponse
import com.obleza.webplayer.network.request.LimitRequest
import com.obleza.webplayer.network.request.VerifyRequest
import com.obleza.webplayer.network.response.VerifyModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiService
import network.ResultCallback
import network.RetrofitUtils
import adcallback.AdCallback

class WebViewModel : BaseViewModel() {

    private var rewardAd: CommonAdTools? = null
    private var interstitialAd: CommonAdTools? = null
    /**
     * Reset to false by loadRewardAd and set to true by the reward ad's onAdError; while true,
     * onAdLoaded does not show the reward ad.
     */
    private var rewarded = false

    /**
     * Each check that fails calls fail with a localized message and returns, so success runs at
     * most once and only after the limit state is set; any thrown exception also ends in fail with
     * request_failed.
     */
    fun doHttpMain(success: (notify: Boolean) -> Unit, fail: (tips: String) -> Unit) {
        viewModelScope.launch {
            try {
                var response: CommonResponse? = null;
                // The token is fetched only when not valid; a response code of -103 skips the
                // login check and goes on, while any other code with empty login data aborts.
                if (!isTokenValid()) {
                    response = getTokenResponse()
                    if(response?.code != -103) {
                        val loginResponse = parseLoginResponse(response)
                        if (TextUtils.isEmpty(loginResponse?.data)) {
                            fail.invoke(AppHelper.getStringResource(ResourceIds.string.login_failed))
                            return@launch
                        }
                    }
                }
                if (!NetworkUtils.isConnected()) {
                    fail.invoke(AppHelper.getStringResource(ResourceIds.string.network_unavailable))
                    return@launch
                }
                if(NetworkUtils.isBehindProxy()) {
                    fail.invoke(AppHelper.getStringResource(ResourceIds.string.network_not_allowed))
                    return@launch
                }

                // Connectivity is checked just above, so this call sends a request; it returns
                // null when the answer cannot be decoded or reports success "false".
                val response1: LimitEntity? = getLimitResponse(appId, appSecret, serverTime)

                if (response1 == null) {
                    fail.invoke(AppHelper.getStringResource(ResourceIds.string.request_failed))
                    return@launch
                }
                BaseApplication.setLimitState(LimitVerifier.checkLimit(response1))

                val newsId = response1.news
                // The notify flag depends only on the news id from the merged limit row.
                val notify = isDisplaySystemMessage(newsId)
                success.invoke(notify)
            } catch (e: Exception) {
                e.printStackTrace()
                fail.invoke(AppHelper.getStringResource(ResourceIds.string.request_failed))
            }
        }
    }

    /**
     * The sign covers key, appId, appSecret, serverTime and signSalt; complete gets the server's
     * data flag on success and false on any error, so a network failure looks the same as a
     * rejection.
     */
    fun verifyApp(key: String, complete: (verify: Boolean) -> Unit) {
        doRemoteHttp(0x0e, {
            val appId = this.appId;
            val serverTime = this.serverTime;
            val md5Lowercase =
                AppHelper.md5Lowercase(key, appId, appSecret, serverTime, signSalt)
            val verifyRequest = VerifyRequest(key, appId, serverTime, md5Lowercase);
            return@doRemoteHttp network.RetrofitUtils.getInstance()
                .createService(network.ApiService::class.java)
                .verify(invokeRequest(verifyRequest))
        }, object : ResultCallback<VerifyModel> {

            override fun onSuccess(t: VerifyModel) {
                complete.invoke(t.data)
            }

            override fun onError(msg: String) {
                complete.invoke(false)
            }

        })
    }

    /**
     * Reads the single stored limit row, sends its mv and limit.lv in a signed request, merges the
     * answer into the row and writes it back. With no stored row both values are sent as "0".
     */
    private suspend fun getLimitResponse(
        appId: String,
        appSecret: String,
        serverTime: Long
    ): LimitEntity? {
        var limitEntity = WebPlayerRoomUtils.getInstance().limitDao
            .limit;
        // When NetworkUtils.isConnected() is false the stored row, possibly null, is returned without a request.
        if (!NetworkUtils.isConnected()) return limitEntity
        try {
            var maxVerifier = limitEntity?.mv ?: 0
            var minVerifier = limitEntity?.limit?.lv ?: 0
            var sign = AppHelper.md5Lowercase(
                maxVerifier.toString(),
                minVerifier.toString(),
                appId,
                appSecret,
                serverTime,
                signSalt
            )
            var request = LimitRequest(appId, serverTime, sign);
            request.mv = maxVerifier.toString()
            request.lv = minVerifier.toString();
            var result = withContext(Dispatchers.IO) {
                val api = RetrofitUtils.getInstance().createService(ApiService::class.java);
                api.fetchLimit(invokeRequest(request));
            }
            var entity = decodeResponse(
                getLogPrefix(8),
                result,
                LimitEntity::class.java
            )

            // In this case null is returned even when a stored row exists.
            if (entity == null || entity.success == "false") return null

            if (entity.cc == 1) {
                // The answer takes the stored row's key, so the single stored row is replaced.
                entity._id = limitEntity?._id ?: 0L
                // Clearing the local copy makes the whole answer the saved row below instead of a
                // merge, and StoreUtils.clearAllAsync is started.
                limitEntity = null
                StoreUtils.clearAllAsync();
            }
            // In a merge, av and limit are copied only when non-null and mv only when not -1,
            // while news, ip and abc are always overwritten.
            if (limitEntity == null) {
                limitEntity = entity
            } else {
                if (entity.av != null) {
                    limitEntity!!.av = entity.av
                }
                if (entity.limit != null) {
                    limitEntity!!.limit = entity.limit
                }
                if (entity.mv != -1) {
                    limitEntity!!.mv = entity.mv
                }
                limitEntity!!.news = entity.news;
                limitEntity!!.ip = entity.ip;
                limitEntity!!.abc = entity.abc;
            }
            withContext(Dispatchers.IO) {
                WebPlayerRoomUtils.getInstance().limitDao.insert(limitEntity!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return limitEntity;
    }

    /**
     * A news id larger than the stored one is saved and returns true without a request; for
     * example, stored 5 and newsId 7 stores 7 and returns true, and a later call with 7 falls
     * through to the server check.
     */
    private suspend fun isDisplaySystemMessage(newsId: Int): Boolean {
        try {
            if (newsId > SPUtils.getInstance()
                    .getInt(AppConstants.notifySystemId)
            ) {
                // 新消息ID大于本地存储的消息ID，年轻人，你有新消息了。
                SPUtils.getInstance().put(AppConstants.notifySystemId, newsId);
                return true
            }
           // No server request is made behind a proxy or offline; the answer is simply false.
           if(NetworkUtils.isBehindProxy() || !NetworkUtils.isConnected()) return false

            val result = withContext(Dispatchers.IO) {
                RetrofitUtils.getInstance().createService(ApiService::class.java)
                    .fetchSystemNewMsg(
                        RetrofitUtils.HAS_NEW_MSG_URL,
                        AppHelper.getStoredString(),
                        AppHelper.getChannelValue(),
                    )
            }
            // A missing response or missing field counts as no new message.
            return result?.data?.hasNewMsg ?: false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false;
    }

    /**
     * The query runs on the IO dispatcher, and complete runs back in viewModelScope; a null result
     * is passed on as an empty list.
     */
    fun getVideoList(category: Int, complete: (ArrayList<WebPlayListEntity>) -> Unit) {
        viewModelScope.launch {
            var list = withContext(Dispatchers.IO) {
                WebPlayerRoomUtils.getInstance().webPlayListDao.queryByCategory(category);
            }
            if (null == list) {
                complete.invoke(ArrayList());
            } else {
                complete.invoke(list as ArrayList<WebPlayListEntity>)
            }
        }
    }

    /**
     * Runs without a callback, so callers learn nothing about success or failure.
     */
    fun deletePlayList(id: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                WebPlayerRoomUtils.getInstance().webPlayListDao
                    .deleteById(id);
            }
        }
    }

    /**
     * 加载激励广告
     * @param activity 傳進來的頁面
     * @param loadComplete 完成
     */
    fun loadRewardAd(activity: Activity, loadComplete: () -> Unit) {
        // Reset so an error from an earlier request does not stop this request's ad from being
        // shown.
        this.rewarded = false;
        // If the reward is earned, loadComplete runs at once; if the ad fails or closes without a
        // reward, an interstitial is requested first and loadComplete runs after it.
        loadRewardVideo(activity, {
            loadInterstitialAd(activity, loadComplete);
        }, {
            loadComplete.invoke()
        })
    }

    /**
     * 请求第一次广告
     *
     * @param activity 当前Activity
     * @param complete 失败或未获得奖励时回调
     * @param loadComplete  请求回调
     */
    private fun loadRewardVideo(activity: Activity, complete: (code: Int) -> Unit, loadComplete: () -> Unit) {
        // Each call replaces the previous loader, so later callbacks act on the newest rewardAd.
        rewardAd = CommonAdTools();
        rewardAd?.requestAd(activity, 1100000005L, object : AdCallback() {

            // 激励成功
            var rewardGranted = false;

            override fun onAdError(code: Int) {
                super.onAdError(code);
                // When the activity is finishing or destroyed, neither callback is invoked and the
                // loader is not destroyed here.
                if (activity.isFinishing || activity.isDestroyed) return;
                // Blocks a later onAdLoaded for this loader from showing the ad after the error.
                rewarded = true;
                rewardAd?.destroyAdLoader();
                complete.invoke(code);
            }

            override fun onReward(code: Int) {
                super.onReward(code)
                rewardGranted = true
            }

            override fun onAdClose() {
                super.onAdClose();

                if (activity.isFinishing || activity.isDestroyed) return;
                // Closing without a reward takes the failure path with the code 19.
                if (rewardGranted)
                    loadComplete.invoke()
                else
                    complete.invoke(19)
                rewardAd?.destroyAdLoader();

            }

            override fun onAdLoaded(ad: Any?, vararg tag: Int) {
                super.onAdLoaded(ad, *tag);
                if (activity.isFinishing || activity.isDestroyed) return;
                // An earlier error on this request stops the ad from being shown.
                if (rewarded) return;
                rewardAd?.resumeAd(activity)
            }
        })
    }

    /**
     * 加载插屏广告
     * @param activity 当前Activity
     * @param loadComplete 完成回调
     */
    private fun loadInterstitialAd(activity: Activity, loadComplete: () -> kotlin.Unit) {
        // Both close and error invoke loadComplete, so the caller continues whether or not the
        // interstitial is shown.
        interstitialAd = CommonAdTools();
        interstitialAd?.requestAd(activity, 1100000006L, object : AdCallback() {
            override fun onAdClose() {
                super.onAdClose();
                if (activity.isFinishing || activity.isDestroyed) return;
                loadComplete.invoke();
                interstitialAd?.destroyAdLoader()
            }

            override fun onAdError(code: Int) {
                super.onAdError(code)
                if (activity.isFinishing || activity.isDestroyed) return;
                loadComplete.invoke();
                interstitialAd?.destroyAdLoader()
            }

            override fun onAdLoaded(ad: Any?, vararg tag: Int) {
                super.onAdLoaded(ad, *tag);
                if (activity.isFinishing || activity.isDestroyed) return;
                // The interstitial is shown as soon as it loads, unless the activity is already
                // finishing or destroyed.
                interstitialAd?.resumeAd(activity);
            }
        })
    }

}
