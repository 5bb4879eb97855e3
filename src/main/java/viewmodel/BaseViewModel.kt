/*
 * Runs its subclasses' network calls through one encrypted request pipeline on viewModelScope.
 * Requests are serialized to JSON and AES-encrypted into a CommonRequest. Responses carry an
 * RSA-encrypted ticket whose plaintext is the AES key for the body. Before a request, the token
 * kept in SPUtils is checked against its stored expiry and refreshed through getTokenResponse and
 * parseLoginResponse, which store the new token, its expiry and related flags. Results go to a
 * ResultCallback, whose generic type argument picks the class the decrypted JSON becomes, while
 * getVersion keeps a per-type API version in a Room table and compares it with the server's.
 */
package viewmodel

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.obleza.webplayer.ResourceIds
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.ApiVersionEntity
import com.obleza.webplayer.network.base.BaseResponse
import com.obleza.webplayer.network.common.CommonRequest
import com.obleza.webplayer.network.common.CommonResponse
import com.obleza.webplayer.network.request.ApiVersionRequest
import com.obleza.webplayer.network.request.CheckAppRequest
import com.obleza.webplayer.network.response.ApiVersionResponse
import com.obleza.webplayer.network.response.LoginResponse
import com.obleza.webplayer.network.response.UpdateResponse
import java.lang.reflect.Type
import java.net.UnknownHostException
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import json.JsonConverter
import network.ApiService
import network.ResultCallback
import network.RetrofitUtils
import app.tools.AppConstants
import app.tools.AppHelper
import app.tools.CryptoUtils
import app.tools.GenericTypeUtils
import app.tools.LogHelper

/**
 * 基类ViewModel
 */
open class BaseViewModel : ViewModel() {
    /**
     * Launches exe on viewModelScope; a null result and any thrown Exception both end in fail, so
     * success only ever receives a non-null value.
     */
    fun <T> doAsync(exe: suspend () -> T?, success: (T) -> Unit, fail: () -> Unit) {
        viewModelScope.launch {
            try {
                exe()?.apply {
                    success(this)
                } ?: fail()
            } catch (e: Exception) {
                e.printStackTrace()
                fail()
            }
        }
    }

    /**
     * getLocalData runs first. The value 444 forces a token refresh and stops, reporting
     * tokenOutDateStr only when no token came back. Any other non-null value stops without
     * touching callback. Only null goes on to the token check, the network checks and the request
     * itself.
     */
    fun <T : BaseResponse> doBaseHttp(logType: Int, getLocalData: suspend () -> Any?, exc: suspend () -> CommonResponse?, callback: ResultCallback<T>, checkToken: Boolean = true) =
        viewModelScope.launch {
            // Both messages are resolved before the try, so every error branch below, including
            // the catch, can report them.
            val tokenOutDateStr = AppHelper.getStringResource(ResourceIds.StyleIds.TOKEN_OUT_DATE)
            val errorAndRetry = AppHelper.getStringResource(ResourceIds.StyleIds.ERROR_AND_RETRY)
            try {
                val localData: Any? = getLocalData.invoke()
                if (localData == 444) {
                    parseLoginResponse(getTokenResponse())
                        .let { response ->
                            if (TextUtils.isEmpty(response?.data)) {
                                callback.onError(tokenOutDateStr)
                            }
                        }
                    return@launch
                }

                if (localData != null) return@launch

                // With checkToken set, an empty or expired token is refreshed before the request
                // so that exc reads the new one; a failed refresh ends the call here.
                if (checkToken) {
                    if (!isTokenValid()) {
                        parseLoginResponse(getTokenResponse())
                            .let { response ->
                                if (TextUtils.isEmpty(response?.data)) {
                                    callback.onError(tokenOutDateStr)
                                    return@launch
                                }
                            }
                    }
                }

                // A false isConnected() reports NO_NETWORK; a true isBehindProxy() reports NETWORK_UNAVAILABLE.
                if (!NetworkUtils.isConnected()) {
                    LogHelper.logError("HTTP_REQUEST_ERROR_NO_NETWORK!")
                    callback.onError(AppHelper.getStringResource(ResourceIds.StyleIds.NO_NETWORK))
                    return@launch
                }

                if (NetworkUtils.isBehindProxy()) {
                    LogHelper.logError("HTTP_REQUEST_ERROR_NO_NETWORK!")
                    callback.onError(AppHelper.getStringResource(ResourceIds.StyleIds.NETWORK_UNAVAILABLE))
                    return@launch
                }

                // 切换到IO线程执行网络请求
                var response = withContext(Dispatchers.IO) {
                    exc.invoke()
                } ?: run {
                    callback.onError(errorAndRetry)
                    return@launch
                }

                // A 444 response code triggers a synchronous token refresh and one in-place retry
                // of the request, so the retry skips the local expiry check for the token just
                // stored.
                if (response.code == 444) {
                    // 同步获取新token
                    val tokenResponse = getTokenResponse()
                    val loginResponse = parseLoginResponse(tokenResponse)

                    if (TextUtils.isEmpty(loginResponse?.data)) {
                        callback.onError(tokenOutDateStr)
                        return@launch
                    }
                    // 使用新token重试请求
                    response = withContext(Dispatchers.IO) {
                        exc.invoke()
                    } ?: run {
                        callback.onError(errorAndRetry)
                        return@launch
                    }
                    // A second 444 after a fresh token is reported as token expiry instead of
                    // being retried, so at most two requests are made per call.
                    if (response.code == 444) {
                        callback.onError(tokenOutDateStr)
                        return@launch
                    }
                }

                // Both parts are required because the ticket decrypts to the AES key that opens
                // the body.
                if (TextUtils.isEmpty(response.ticket) || TextUtils.isEmpty(response.body)) {
                    callback.onError(errorAndRetry)
                    return@launch
                }

                // The ticket is RSA-decrypted with the private key, and its plaintext is used
                // directly as the AES key for the body.
                val ticketDecrypt = CryptoUtils.decryptRsaWithPrivateKey(response.ticket!!)
                if (ticketDecrypt == null) {
                    callback.onError(errorAndRetry)
                    return@launch
                }

                val bodyDecrypt = CryptoUtils.decryptAesWithKey(response.body!!, ticketDecrypt)
                if (bodyDecrypt == null) {
                    callback.onError(errorAndRetry)
                    return@launch
                }
                // The decrypted JSON is logged behind the prefix for logType; for example, 2 gives
                // the upgrade prefix.
                LogHelper.logError(getLogPrefix(logType) + bodyDecrypt)

                // Index 0 is the T of ResultCallback<T>, read from the callback object, so
                // callbacks passed here should fix T concretely, as the anonymous object in
                // doHttpUpgrade does; a null type ends with errorAndRetry.
                val typeArgument: Type? = GenericTypeUtils.getInterfaceTypeArgument(callback, 0)
                if (typeArgument == null) {
                    callback.onError(errorAndRetry)
                    return@launch
                }
                // A body whose success is the string "false" goes to onError with its msg. A null
                // parse result reaches notice!!, whose exception the catch turns into
                // errorAndRetry.
                val notice = JsonConverter().fromJsonType(bodyDecrypt, typeArgument) as T?
                if (notice != null && "false" == notice.success) {
                    callback.onError(notice.msg ?: errorAndRetry)
                } else {
                    callback.onSuccess(notice!!)
                }
            } catch (e: Exception) {
                // Any exception from decryption, parsing or the callbacks themselves ends as one
                // onError(errorAndRetry).
                e.printStackTrace()
                callback.onError(errorAndRetry)
            }
        }

    /**
     * Supplies a local-data step that always returns null, so every call goes straight on to the
     * token check and the network.
     */
    fun <T : BaseResponse> doBaseHttp(logType: Int, exc: suspend () -> CommonResponse?, callback: ResultCallback<T>, checkToken: Boolean = true) {
        doBaseHttp(logType, {
            withContext(Dispatchers.IO) {
                null
            }
        }, exc, callback, checkToken)
    }

    /**
     * Same as the overload above, with checkToken left at true.
     */
    fun <T : BaseResponse> doRemoteHttp(logType: Int, exc: suspend () -> CommonResponse?, callback: ResultCallback<T>) = doBaseHttp(logType, exc, callback)

    fun checkUpgrade(callback: ResultCallback<UpdateResponse>) = doHttpUpgrade(callback)

    /**
     * Signs appId, secret, time and salt with md5Lowercase, logs under prefix 2, and wraps the
     * caller's callback to persist the update state before passing results on.
     */
    fun doHttpUpgrade(callback: ResultCallback<UpdateResponse>) {
        doBaseHttp(2, {
            val appId = getAppId()
            val appKey = getAppSecret()
            val now = getServerTime()
            val hexString = AppHelper.md5Lowercase(appId, appKey, now, getSignSalt())
            val app = CheckAppRequest(appId, now, hexString)
            RetrofitUtils.getInstance().createService(ApiService::class.java).checkUpdate(appId, buildCommonRequest(app))
        }, object : ResultCallback<UpdateResponse> {
            override fun onError(msg: String) {
                // update_force is reset to false on every failure path, so it is only true after a
                // successful response that set it.
                SPUtils.getInstance().put("update_force", false)
                callback.onError(msg)
            }

            override fun onSuccess(t: UpdateResponse) {
                // A response without data counts as already up to date and goes to onError, not
                // onSuccess.
                if (t.data == null) {
                    SPUtils.getInstance().put("update_force", false)
                    callback.onError("当前已经是最新版本！")
                    return
                }
                // The server's version number is stored under the latest-version key, defaulting
                // to 1 when it is null.
                SPUtils.getInstance().put(AppConstants.getLatestNetAppVersion(), t.data?.versionNumber ?: 1)
                SPUtils.getInstance().put("update_force", t.data?.foreceUpdate ?: false)

                callback.onSuccess(t)
            }
        })
    }

    /**
     * Returns null when decoding fails or data is empty, so callers test the result's data to know
     * whether a token was obtained; otherwise it stores the token, its expiry, eo and ap first.
     */
    fun parseLoginResponse(response: CommonResponse?): LoginResponse? {
        val decodeResponse: LoginResponse? = decodeResponse(getLogPrefix(1), response, LoginResponse::class.java)
        if (decodeResponse == null || TextUtils.isEmpty(decodeResponse.data)) {
            return null
        }
        // duration is in seconds: for duration 7200 the expiry is now + 7,200,000 ms, which
        // isTokenValid compares with the clock.
        val expireTimeLong = System.currentTimeMillis() + decodeResponse.duration * 1000 // duration单位为秒
        SPUtils.getInstance().put(AppConstants.getTokenExpireTime(), expireTimeLong)
        if (decodeResponse.data != null) {
            SPUtils.getInstance().put(AppConstants.getAppToken(), decodeResponse.data!!)
        }

        BaseApplication.updateEo(decodeResponse.eo)
        SPUtils.getInstance().put(AppConstants.getIsNeedLocation(), decodeResponse.ap)
        // The user id is written only once: an already stored id is kept, and an empty uid never
        // overwrites anything.
        if (TextUtils.isEmpty(SPUtils.getInstance().getString(AppConstants.getWebPlayerUserId())) && !TextUtils.isEmpty(decodeResponse.uid)) {
            SPUtils.getInstance().put(AppConstants.getWebPlayerUserId(), decodeResponse.uid ?: "")
        }
        return decodeResponse
    }

    /**
     * Returns null for a null response, a success of "false", a missing body or ticket, a failed
     * decryption, or any exception; otherwise it parses the decrypted JSON into clazz.
     */
    fun <T> decodeResponse(httpType: String, response: CommonResponse?, clazz: Class<T>): T? {
        if (response == null) return null
        try {
            if ("false" == response.success) {
                return null
            } else {
                if (TextUtils.isEmpty(response.body) || TextUtils.isEmpty(response.ticket)) return null
                val ticketDecrypt = CryptoUtils.decryptRsaWithPrivateKey(response.ticket!!)
                if (TextUtils.isEmpty(ticketDecrypt)) return null
                val bodyDecrypt = CryptoUtils.decryptAesWithKey(response.body!!, ticketDecrypt!!)
                if (ticketDecrypt == null || bodyDecrypt == null) {
                    return null
                } else LogHelper.logError(httpType + bodyDecrypt)

                val result = JsonConverter()
                        .fromJson(bodyDecrypt, clazz)
                return result
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getAppId(): String {
        return AppHelper.readAssetByAppId()
    }

    // Property forms of the getters, as the subclasses read them
    val appId: String @JvmName("appIdValue") get() = getAppId()
    val appSecret: String @JvmName("appSecretValue") get() = getAppSecret()
    val serverTime: Long @JvmName("serverTimeValue") get() = getServerTime()
    val signSalt: String @JvmName("signSaltValue") get() = getSignSalt()

    fun getAppSecret(): String {
        return AppHelper.readAssetByAppKey()
    }

    /**
     * Alias of buildCommonRequest.
     */
    fun invokeRequest(obj: Any): CommonRequest = buildCommonRequest(obj)

    /**
     * The body is obj's JSON AES-encrypted, and the ticket comes from encryptStoredValue,
     * mirroring the ticket/body pair the responses use.
     */
    fun buildCommonRequest(obj: Any): CommonRequest {
        val bodyEncrypt = CryptoUtils.encryptAes(JsonConverter().toJson(obj))
        val ticketEncrypt = CryptoUtils.encryptStoredValue()
        val request = CommonRequest()
        request.body = bodyEncrypt
        request.ticket = ticketEncrypt
        return request
    }

    fun getSignSalt(): String {
        return AppHelper.getAppTitle()
    }

    private fun getSignKey(): String {
        return AppHelper.readAssetSignKey()
    }

    /**
     * Calendar.timeInMillis is the epoch instant, so this is the current time in milliseconds,
     * used as the signed timestamp.
     */
    fun getServerTime(): Long {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC+8"))
        return calendar.timeInMillis
    }

    /**
     * Returns null without a request under the same isConnected()/isBehindProxy() conditions doBaseHttp checks.
     */
    suspend fun getTokenResponse(): CommonResponse? {
        return withContext(Dispatchers.IO) {
            if (!NetworkUtils.isConnected() || NetworkUtils.isBehindProxy()) {
                LogHelper.logError("HTTP_REQUEST_ERROR_NO_NETWORK!")
                return@withContext null
            }
            try {
                val appId = getAppId()
                val appKey = getAppSecret()
                val now = getServerTime()
                // Unlike the upgrade and version signs, this one also hashes the sign key, ahead
                // of appId, secret, time and salt.
                val sign = AppHelper.md5Lowercase(getSignKey(), appId, appKey, now.toString(), getSignSalt())
                val app = CheckAppRequest(appId, now, sign)
                RetrofitUtils.getInstance().createService(ApiService::class.java).checkApp(app)
            } catch (e: UnknownHostException) {
                // An UnknownHostException yields CommonResponse.errorResponse instead of null,
                // while any other exception yields null.
                CommonResponse.errorResponse
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Returns the server's API version for type, falling back to the locally stored one; any
     * exception returns version 1L.
     */
    suspend fun getVersion(type: Int): ApiVersionResponse {
        return withContext(Dispatchers.IO) {
            try {
                val apiVersionDao = WebPlayerRoomUtils.getInstance().apiVersionDao
                var localApiVersionEntity = apiVersionDao.getByType(type)
                var localVersion: Long
                // A type with no row gets one with version 1, so its first request always reports
                // version 1.
                if (localApiVersionEntity == null) {
                    localVersion = 1L
                    localApiVersionEntity = ApiVersionEntity()
                    localApiVersionEntity.type = type
                    localApiVersionEntity.version = localVersion
                    apiVersionDao.insert(localApiVersionEntity)
                } else {
                    localVersion = localApiVersionEntity.version
                }
                // When offline, the local version is returned with true as the second argument,
                // the same pair used for the default result below.
                if (!NetworkUtils.isConnected() || NetworkUtils.isBehindProxy()) {
                    return@withContext ApiVersionResponse(localVersion, true)
                }
                val appId = getAppId()
                val appKey = getAppSecret()
                val now = getServerTime()
                // The sign covers type and local version as well as appId, secret, time and salt,
                // in that order.
                val sign = AppHelper.md5Lowercase(type.toString(), localVersion.toString(), appId, appKey, now.toString(), getSignSalt())
                val app = ApiVersionRequest(appId, now, sign)
                app.apiType = type.toString()
                app.version = localVersion.toString()
                val result = ApiVersionResponse(localVersion, true)
                val response = RetrofitUtils.getInstance().createService(ApiService::class.java).getApiVersion(buildCommonRequest(app))
                // A 444 code is handed back as result.code without decoding the response, leaving
                // the token refresh to the caller.
                if (response != null && response.code == 444) {
                    result.code = 444
                    return@withContext result
                }
                // Known type codes get a log prefix, and any other type logs with an empty one.
                val httpPrefix = when (type) {
                    1000400000 -> "升级Api版本 -> "
                    1000400001 -> "首页导航Api版本 -> "
                    1000400003 -> "视频相关推荐Api版本 -> "
                    1000400004 -> "热门搜索Api版本 -> "
                    1000400005 -> "解锁Api版本 -> "
                    1000400010 -> "广告Api版本 -> "
                    else -> ""
                }
                val decodeResponse = decodeResponse(httpPrefix, response, ApiVersionResponse::class.java)
                // A failed decode, an apiVersion of -1 or an unchanged version stores nothing and
                // marks upgrade false on a decoded result; a null decode falls back to result.
                if (decodeResponse == null || decodeResponse.apiVersion == -1L || decodeResponse.apiVersion == localVersion) {
                    decodeResponse?.upgrade = false
                    return@withContext decodeResponse ?: result
                }
                // A changed server version is written back through insert on the same entity
                // before the decoded response is returned.
                localApiVersionEntity.version = decodeResponse.apiVersion
                apiVersionDao.insert(localApiVersionEntity)
                return@withContext decodeResponse
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext ApiVersionResponse(1L, true)
            }
        }
    }

    /**
     * A token is valid only when a non-empty one is stored and the current time is before the
     * stored expiry; with no stored expiry, the default 0 makes it invalid.
     */
    open fun isTokenValid(): Boolean {
        val token = SPUtils.getInstance().getString(AppConstants.getAppToken(), null)
        if (TextUtils.isEmpty(token)) {
            return false
        }
        val tokenExpireTime = SPUtils.getInstance().getLong(AppConstants.getTokenExpireTime(), 0L)
        val currTime = System.currentTimeMillis()
        return currTime < tokenExpireTime
    }

    companion object {
        /**
         * Maps logType to the prefix placed before decrypted bodies in the log, with an empty
         * prefix for unknown types; 1 is used by parseLoginResponse and 2 by doHttpUpgrade.
         */
        fun getLogPrefix(logType: Int): String {
            return when (logType) {
                1 -> "刷新TOKEN -> "
                2 -> "升级 -> "
                3 -> "广告 -> "
                4 -> "分类Tag -> "
                5 -> "分类列表内容 -> "
                6 -> "首页导航 -> "
                7 -> "首页导航推荐列表 -> "
                8 -> "Limit -> "
                9 -> "通知 -> "
                10 -> "福利内容 -> "
                11 -> "榜单Tag -> "
                12 -> "榜单列表 -> "
                13 -> "热门搜索 -> "
                14 -> "App验证 -> "
                15 -> "搜索结果 -> "
                16 -> "专题 -> "
                17 -> "视频推荐列表 -> "
                18 -> "视频详情 -> "
                19 -> "视频详情_更新 -> "
                else -> ""
            }
        }
    }
}
