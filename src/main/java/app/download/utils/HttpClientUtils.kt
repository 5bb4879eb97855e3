/*
 * Keeps one OkHttp client, built on first use, and runs synchronous requests through it. The
 * client uses the platform hostname verifier and the system default X509 trust manager. Each call
 * passes through an interceptor that adds an Accept header, then through one that re-sends the
 * request while the response is unsuccessful. requestUrl turns a URL and optional headers into a
 * Request for executeRequest. executeRequest hands back only successful responses, still open for
 * the caller to close, and turns every failure into null.
 */
package app.download.utils

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import android.annotation.SuppressLint
import android.text.TextUtils
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * HTTP 客户端工具类
 * 提供统一的 HTTP 请求功能，使用全局默认客户端
 */
object HttpClientUtils {


    // 全局默认 HTTP 客户端（懒加载）
    private val lazyClient: Lazy<OkHttpClient> = lazy {
        // lazy synchronizes by default, so buildClient runs once even when several threads call
        // getClient first.
        buildClient()
    }

    /**
     * 构建 HTTP 客户端
     */
    private fun buildClient(): OkHttpClient {
        // Application interceptors run in the order added, so every attempt that RetryInterceptor
        // sends already carries the Accept header.
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)  // 超时：15 秒
            .readTimeout(15, TimeUnit.SECONDS) // 超时：15 秒
            .writeTimeout(30, TimeUnit.SECONDS) // 超时：30 秒
            .hostnameVerifier(getHostnameVerifier())
            .sslSocketFactory(getSslSocketFactory(), getTrustManager())
            .addInterceptor(AcceptHeaderInterceptor())
            .addInterceptor(RetryInterceptor(3)) // 重试拦截器，最多重试 3 次
            .build()
    }

    /**
     * 获取默认客户端（线程安全的懒加载）
     */
    fun getClient(): OkHttpClient = lazyClient.value



    /**
     * 主机名验证器（使用平台默认校验）
     */
    private fun getHostnameVerifier(): HostnameVerifier {

        return HttpsURLConnection.getDefaultHostnameVerifier()
    }

    /**
     * 获取默认客户端
     */
    private fun getDefaultClient(): OkHttpClient = getClient()

    /**
     * 获取SSL套接字工厂（使用系统默认证书校验）
     */
    private fun getSslSocketFactory(): SSLSocketFactory {
        try {
            val sc = SSLContext.getInstance("SSL")
            // These are the same system trust managers passed to sslSocketFactory alongside this factory, so
            // both use one trust source.
            sc.init(null, createTrustManagers(), SecureRandom())
            return sc.socketFactory
        } catch (e: Exception) {
            // Setup failures become an unchecked exception, which surfaces from the first
            // getClient call because that is when buildClient runs.
            throw RuntimeException(e)
        }
    }

    /**
     * 创建信任管理器（使用系统默认信任库）
     */
    private fun createTrustManagers(): Array<TrustManager> {
        return arrayOf<TrustManager>(getTrustManager())
    }

    /**
     * 获取信任管理器
     */
    private fun getTrustManager(): X509TrustManager {
        // A null KeyStore makes the factory load the system default trust store; first() throws
        // NoSuchElementException if no X509TrustManager is produced.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * 重试拦截器
     */
    private class RetryInterceptor(maxRetries: Int) : Interceptor {
        private var maxRetries = 3

        /**
         * Non-positive arguments keep the default, so RetryInterceptor(0) still allows 3 retries.
         */
        init {
            if (maxRetries > 0) {
                this.maxRetries = maxRetries
            }
        }

        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            var retryCount = 0
            // Exceptions from proceed are not retried and propagate. With maxRetries 3 and a
            // server that always answers 503, the request is sent 4 times and the fourth response
            // is returned.
            var response: Response = chain.proceed(request)
            while (!response.isSuccessful && retryCount < maxRetries) {
                retryCount++
                response.close()
                response = chain.proceed(request)
            }
            // Each intercepted call counts its own retries, so every call has the full retry budget.
            return response
        }
    }

    /**
     * Accept头拦截器
     */
    private class AcceptHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // addHeader appends rather than replaces, so a request that already has Accept ends up
            // with two Accept values.
            val requestWithHeaders = chain.request().newBuilder()
                .addHeader("Accept", "*/*")
                .build()
            return chain.proceed(requestWithHeaders)
        }
    }

    /**
     * 执行 HTTP 请求（同步网络调用）
     * 
     * @param request 构造好的 HTTP 请求
     * @return HTTP 响应（由调用者负责关闭），失败时返回 null
     */
    fun executeRequest(request: Request): Response? {
        var response: Response? = null

        return try {
            // A non-null result is returned only when isSuccessful is true. Every exception maps to null.
            response = getDefaultClient().newCall(request).execute()
            
            // RetryInterceptor runs inside this call, so an unsuccessful response here has already
            // used up its retries.
            if (response.isSuccessful) {
                response
            } else {
                response.close()
                null
            }

        } catch (e: InterruptedIOException) {
            response?.close()
            null
        } catch (e: InterruptedException) {
            response?.close()
            null
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: NullPointerException) {
            e.printStackTrace()
            null
        } catch (e: TimeoutException) {
            e.printStackTrace()
            null
        } catch (e: Exception) {
            e.printStackTrace()
            response?.close()
            null
        }
    }

    /**
     * 请求URL并返回HTTP响应
     * 内部调用 executeRequest
     */
    fun requestUrl(url: String?, headerMap: Map<String, String>? = null): Response? {
        // TextUtils.isEmpty is true for null or zero length, so url is non-null past this point.
        if (TextUtils.isEmpty(url)) return null

        // url() throws IllegalArgumentException for a malformed URL or a non-HTTP scheme, and
        // addHeader throws for illegal header characters; both end in the catch and give null.
        val request = try {
            val requestBuilder = Request.Builder()
                .url(url!!)

            // 添加请求头
            if (headerMap != null) {
                val keys: Set<String>? = headerMap.keys
                if (keys != null) {
                    for (key in keys) {
                        val value = headerMap[key]
                        // Null values are skipped. A caller-supplied Accept key is added alongside
                        // the interceptor's own Accept header, not in place of it.
                        if (value != null) {
                            requestBuilder.addHeader(key, value)
                        }
                    }
                }
            }
            requestBuilder.build()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return executeRequest(request)
    }
}
