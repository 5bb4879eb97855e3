/*
 * Builds Retrofit service proxies that all share one OkHttp client, which has a disk cache,
 * timeouts and two interceptors. Callers get the single RetrofitUtils through getInstance or
 * getLazyInstance. createApi and createService reuse one Retrofit built for BASE_URL, while
 * createRawService and createServiceWithUrl build a new Retrofit on each call. Each request first
 * meets OfflineInterceptor, which may swap in a POST with an error JSON body. The interceptor
 * added after it then appends version, channel, platform, VPN and country headers.
 */
package network

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import app.tools.AppHelper
import app.tools.StoreUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.obleza.webplayer.base.BaseApplication
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import android.content.Context
import android.os.Build
import android.text.TextUtils
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so the lazy holder in the companion creates the only instance.
 */
class RetrofitUtils private constructor() {
    private var okHttpClient: OkHttpClient? = null
    private var retrofit: Retrofit? = null
    /**
     * Read on the first request that needs the header, then reused for the life of the instance.
     */
    private val channel: String by lazy {
        AppHelper.getChannelValue()
    }
    private val versionCode: Int by lazy {
        AppUtils.getAppVersionCode()
    }

    fun createApi(): ApiService {
        return getRetrofit().create(ApiService::class.java)
    }

    fun <T> createService(service: Class<T>): T {
        return getRetrofit().create(service)
    }

    fun <T> create(service: Class<T>): T = createService(service)

    /**
     * Builds a fresh Retrofit on every call but passes the shared client, so the cache, timeouts
     * and both interceptors still apply.
     */
    fun <T> createServiceWithUrl(baseUrl: String, service: Class<T>): T {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(getOkHttpClient())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
    }

    /**
     * On API 24 and up it scans the locale list in order. For example, the list [en, en-US] gives
     * "US". It returns "cn" when no locale has a country or the locale is null.
     */
    fun getCountry(context: Context): String {
        var locale: Locale? = null
        if (Build.VERSION.SDK_INT >= 24) {
            val localeList = context.resources.configuration.locales
            // First locale that carries a country, or none
            for (i in 0 until localeList.size()) {
                if (!TextUtils.isEmpty(localeList[i].country)) {
                    locale = localeList[i]
                    break
                }
            }
        } else {
            locale = context.resources.configuration.locale
        }
        return locale?.country ?: "cn"
    }

    /**
     * Synchronized so that threads calling this at the same time for the first time share one
     * client.
     */
    @Synchronized
    private fun getOkHttpClient(): OkHttpClient {
        if (okHttpClient == null) {
            okHttpClient = buildOkHttpClient()
        }
        return okHttpClient!!
    }

    /**
     * Built on first use and reused afterwards, so its base URL is the BASE_URL value read at that
     * moment.
     */
    private fun getRetrofit(): Retrofit {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(getOkHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofit!!
    }

    /**
     * The scalars converter hands responses back as strings or primitives instead of parsing them
     * with Gson. BASE_URL is read again on each call.
     */
    fun <T> createRawService(service: Class<T>): T {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(getOkHttpClient())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(service)
    }

    private fun buildOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()

        // The cache sits in a "json" folder under the external cache path, created if missing. Its
        // size cap is 100 * 1024 * 1024 = 104,857,600 bytes.
        val cache_json = File(StoreUtils.externalCachePath, "json")
        if (!cache_json.exists()) {
            cache_json.mkdirs()
        }
        val cache = Cache(cache_json, (100 * 1024 * 1024).toLong())
        // The same 30 seconds applies to connect, write and read.
        val time: Long = 30
        builder.cache(cache)
            .connectTimeout(time, TimeUnit.SECONDS)
            .writeTimeout(time, TimeUnit.SECONDS)
            .readTimeout(time, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(OfflineInterceptor())
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val oldRequest = chain.request()
                    // The header value is "1" when a VPN interface is present, otherwise "0".
                    val v: String = if (AppHelper.hasVpnInterface()) {
                        "1"
                    } else {
                        "0"
                    }
                    val o = "0"
                    // Read on every request, so a locale change applies to later calls.
                    val country = getCountry(BaseApplication.instance)
                    // addHeader appends, so a header of the same name already on the request is
                    // kept alongside the new one.
                    val request = oldRequest.newBuilder()
                        .addHeader("version", this@RetrofitUtils.versionCode.toString() + "")
                        .addHeader("channel", this@RetrofitUtils.channel)
                        .addHeader("platform", "mobile-android")
                        .addHeader("v", v)
                        .addHeader("o", o)
                        .addHeader("c", country)
                        .build()
                    return chain.proceed(request)
                }
            })
        return builder.build()
    }

    // Replaces the request body with an error JSON when there is no network or the app is misused
    class OfflineInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // The request still goes down the chain, rewritten as a POST whose body has no media
            // type and carries code -103.
            if (!NetworkUtils.isConnected()) {
                return chain.proceed(
                    request.newBuilder()
                    .post(
                        "{\"success\":false,\"code\":$CODE_NO_NETWORK,\"msg\":\"当前没有网络链接\"}".toRequestBody(
                            null
                        )
                    )
                    .build())
            }
            // Behind a proxy the body carries code -101 instead. The no-network check runs first,
            // so it wins when both hold.
            return if (NetworkUtils.isBehindProxy()) {

                chain
                    .proceed(request.newBuilder()
                        .post("{\"success\":false,\"code\":$CODE_INVALID_APP,\"msg\":\"请正确使用App\"}".toRequestBody(
                            null
                        ))
                        .build())
            } else {
                chain.proceed(request)
            }
        }
    }

    companion object {
        // The placeholder hosts are the defaults; the system properties point them at a real server
        val BASE_URL: String get() = System.getProperty("webplayer.baseUrl", "http://api.example/")
        val HAS_NEW_MSG_URL: String get() = System.getProperty("webplayer.newMsgUrl", "http://service.example/hasnewmsg?platform=mobile-android")
        // The help pages live on the API's host
        val FAQ_URL: String get() = BASE_URL

        const val CODE_INVALID_APP = -101
        const val CODE_NO_NETWORK = -103
        /**
         * The JVM name keeps this property's getter apart from getInstance.
         */
        @get:JvmName("instanceHolder")
        private val instance: RetrofitUtils by lazy(
            mode = LazyThreadSafetyMode.SYNCHRONIZED,
            initializer = { RetrofitUtils() })

        fun getInstance(): RetrofitUtils {
            return instance
        }

        /**
         * Returns the same object as getInstance.
         */
        fun getLazyInstance(): RetrofitUtils = instance
    }
}
