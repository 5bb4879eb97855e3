/*
 * Loads splash-screen ads and passes them to a callback as a list of AdInfo2. doHttpSplash checks
 * connectivity, requests a token when the current one is invalid, then calls getAds. Depending on
 * the version check, getAds either sends a signed request to the server or reads ads stored in the
 * local Room database. A decoded server response clears the AdManager cache, is converted by
 * toAdList, saved and delivered, while offline, undecodable or empty results deliver an empty
 * list.
 */
package viewmodel

import android.app.Activity
import androidx.lifecycle.viewModelScope
import app.ads.AdManager
import model.AdConfig
import model.AdInfo2
import app.tools.AppHelper
import app.tools.LogHelper
import com.blankj.utilcode.util.NetworkUtils
import com.obleza.adutils.db.AdRoomUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiService
import network.RetrofitUtils
import com.obleza.webplayer.network.common.CommonRequest
import com.obleza.webplayer.network.request.AdRequest
import com.obleza.webplayer.network.response.AdResponse

class SplashViewModel : BaseViewModel() {
    // Intentionally empty.
    fun cacheAdResponse(adResponse: AdResponse) {}

    fun doHttpSplash(complete: (ads: List<AdInfo2>) -> Unit) {
        // With no connection or a proxy, the callback gets an empty list and no coroutine is
        // launched.
        if (!NetworkUtils.isConnected() || NetworkUtils.isBehindProxy()) {
            LogHelper.logError("HTTP_REQUEST_ERROR_NO_NETWORK!")
            complete(ArrayList<AdInfo2>())
            return
        }
        viewModelScope.launch {
            if (!isTokenValid()) {
                val loginJson =
                    getTokenResponse()
                val tokenBean =
                    parseLoginResponse(loginJson)
                // Whether or not the token data is 32 characters long, the ads are still
                // requested.
                if (tokenBean?.data == null || tokenBean.data!!.length != 32) {
                    getAds(complete)
                    return@launch
                }
            }
            getAds(complete)
        }
    }

    suspend fun getAds(complete: (ads: List<AdInfo2>) -> Unit) {
        // isUpgrade decides the source: true means a signed network request, false means the ads
        // stored in the database.
        val version = getVersion(1000400010)
        val response = if (version.isUpgrade) {
            // Connectivity is checked again because getAds is public and can be called without
            // going through doHttpSplash.
            if (!NetworkUtils.isConnected() || NetworkUtils.isBehindProxy()) {
                complete(ArrayList<AdInfo2>())
                return
            }
            val appid = getAppId()
            val appSecret = getAppSecret()
            val timestamp = getServerTime()
            val apiVersion = version.apiVersion
            // The signature is an MD5 over apiVersion, appid, appSecret, timestamp and salt, in
            // that order.
            val sign: String = AppHelper.md5Lowercase(
                apiVersion,
                appid,
                appSecret,
                timestamp.toString(),
                getSignSalt()
            )
            val requestParam: AdRequest = AdRequest(appid, timestamp, sign)
            requestParam.adVersion = apiVersion.toString()
            // The network call runs on the IO dispatcher, and its result becomes response.
            withContext(Dispatchers.IO){
                val request: CommonRequest = buildCommonRequest(requestParam)
                RetrofitUtils.getInstance().createService(ApiService::class.java)
                    .getAd(apiVersion.toString(), request)
            }
        } else {
            val data = withContext(Dispatchers.IO){
                AdRoomUtils.getInstance().adDao().getAllAds()
            }
            // A null result from the DAO becomes an empty list.
            complete(data ?: ArrayList<AdInfo2>())
            return
        }
        val ad = decodeResponse(
            getLogPrefix(3),
            response,
            AdResponse::class.java
        )
        // If decoding fails, the method returns before the cache is cleared, so previously saved
        // ads stay.
        if (ad == null) {
            complete(ArrayList<AdInfo2>())
            return
        }
        // The cache is cleared before the emptiness check, so a response with no advertising
        // removes old ads and saves none.
        AdManager.clearAdCache()
        cacheAdResponse(ad)
        if (ad.advertising.isNullOrEmpty()) {
            complete(ArrayList<AdInfo2>())
            return
        }
        val ads = toAdList(ad)
        AdManager.saveAds(ads)
        complete(ads)
    }

    /**
     * Items with no advertises are skipped, so three items with one empty give two AdInfo2
     * entries. Each AdConfig copies template, interval and adId from its parent item.
     */
    fun toAdList(adResponse: AdResponse): ArrayList<AdInfo2> {
        val ads = ArrayList<AdInfo2>()
        for (item in adResponse.advertising) {
            if (item.advertises.isNullOrEmpty()) {
                continue
            }
            val ad = AdInfo2()
            ad.adId = item.ad_id
            ad.template = item.template
            ad.adInterval = adResponse.adInterval
            ad.countDown = adResponse.countDown
            ad.interval = item.interval
            ad.adConfigs = ArrayList()
            for (config in item.advertises) {
                val bean = AdConfig()
                bean.advertisers = (config.advertisers)
                bean.template = (item.template)
                bean.advertisingId = (config.advertising_id)
                bean.reqTimeout = (config.req_timeout)
                bean.cacheNext = (config.cache_next)
                bean.autoClose = (config.auto_close)
                bean.interval = ad.interval
                bean.adId = item.ad_id
                ad.adConfigs.add(bean)
            }
            ads.add(ad)
        }
        return ads
    }

    fun initIronSource(activity: Activity) {
        val ironSourceKey = AppHelper.getIronSourceKey()
        // The key is logged at error level before IronSource is initialized.
        LogHelper.logError("IronSource Key -> $ironSourceKey")
        AdManager.initIronSource(activity, ironSourceKey)
    }
}
