/*
 * Resolves an episode URL into a play URL by calling an HTTP parse service and reading its JSON
 * answer. parse builds the request URL, runs request on the IO scheduler with retries, and reports
 * to the callback on the main thread. request throws on a non-2xx status, a code other than 200 or
 * a missing url, so each such answer counts as a failed attempt.
 */
package webplayer.parse

import android.content.Context
import android.text.TextUtils
import app.tools.LogHelper
import com.obleza.webplayer.network.response.SourceItemResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * HTTP parse source: asks the parse service at `source.url` for the play URL of the episode URL
 * (appended, URL-encoded), answered as JSON `{"code":200,"url":"…","headers":{…}}`. A failed or
 * empty answer is retried `source.retry` times, then reported as this source's failure.
 */
class CommonHttpParse : BaseParser() {

    private class Answer(val url: String?, val headers: MutableMap<String, String>?)

    override fun parse(
        context: Context,
        url: String,
        resolution: Int,
        source: SourceItemResponse,
        callback: ParseCallback
    ) {
        super.parse(context, url, resolution, source, callback)
        /**
         * Returns without calling the callback when the source has no address or a proxy is set.
         */
        if (TextUtils.isEmpty(source.url) || com.blankj.utilcode.util.NetworkUtils.isBehindProxy()) return
        onStart()
        /**
         * The episode URL is form-encoded, so a space becomes + and a slash becomes %2F.
         */
        val requestUrl = source.url + URLEncoder.encode(url, "UTF-8")
        /**
         * retry(n) runs request up to n+1 times in total; a negative retry count is clamped to 0,
         * which means a single attempt.
         */
        disposable = Observable.fromCallable { request(requestUrl) }
            .retry(maxOf(0, source.retry).toLong())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ answer ->
                onFinish()
                // Whole seconds, so 2500 ms logs as 2.
                val cost = (System.currentTimeMillis() - startTime) / 1000
                if (TextUtils.isEmpty(answer.url)) {
                    LogHelper.logDebug("parse -> " + source.sourceName + "解析失败..." + formatDuration(cost))
                    callback.onFailure(source.sourceName)
                } else {
                    LogHelper.logDebug("parse -> " + source.sourceName + "解析成功..." + formatDuration(cost))
                    callback.onSuccess(source.sourceName, answer.url!!, answer.headers)
                }
            }, {
                onFinish()
                LogHelper.logDebug("parse -> " + source.sourceName + "解析出错..." + it.message)
                callback.onFailure(source.sourceName)
            })
    }

    private fun request(requestUrl: String): Answer {
        // A fresh client for each attempt, with 10-second connect and read timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        client.newCall(Request.Builder().url(requestUrl).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP " + response.code)
            // An empty body makes JSONObject throw, which counts as a failed attempt.
            val json = JSONObject(response.body?.string() ?: "")
            // An answer with no code counts as 200.
            if (json.optInt("code", 200) != 200) throw IllegalStateException("code " + json.optInt("code"))
            val playUrl = json.optString("url", "")
            if (playUrl.isEmpty()) throw IllegalStateException("no url")
            val headers = json.optJSONObject("headers")?.let { obj ->
                val map = HashMap<String, String>()
                obj.keys().forEach { key -> map[key] = obj.optString(key) }
                map
            }
            return Answer(playUrl, headers)
        }
    }
}
