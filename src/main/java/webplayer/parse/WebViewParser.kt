/*
 * Resolves an episode into a play URL by loading a parse page in an offscreen WebView and catching
 * its first media request. parse sets up the view and a 15-second timer. The first of three paths
 * to run sets finished: a media request handed to succeed, the timer, or cancel. Every later path
 * sees the flag and does nothing, so the callback hears at most one outcome.
 */
package webplayer.parse

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.tools.LogHelper
import com.obleza.webplayer.network.response.SourceItemResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * WebView parse source (id 4): opens the parse page `source.url` + episode URL in a hidden WebView
 * and takes the first media request it makes (.m3u8 / .mp4) as the play URL. Without one within
 * the time limit the source has failed.
 */
class WebViewParser : BaseParser() {

    private var webView: WebView? = null
    /**
     * shouldInterceptRequest runs off the main thread, so success is posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var finished = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun parse(
        context: Context,
        url: String,
        resolution: Int,
        source: SourceItemResponse,
        callback: ParseCallback
    ) {
        super.parse(context, url, resolution, source, callback)
        if (TextUtils.isEmpty(source.url) || com.blankj.utilcode.util.NetworkUtils.isBehindProxy()) return
        onStart()
        // Reset so the same parser can run again after an earlier outcome.
        finished = false
        // The application context keeps the hidden view from holding on to the calling screen.
        val view = WebView(context.applicationContext)
        webView = view
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // Lets the page start media without a tap, so its player issues the media request this
        // parser waits for.
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(v: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val requestUrl = request?.url?.toString() ?: return null
                if (isMediaUrl(requestUrl)) {
                    val headers = HashMap<String, String>()
                    request.requestHeaders?.let { headers.putAll(it) }
                    // A page may request several media files; only the first posted success gets
                    // past the finished check.
                    mainHandler.post { succeed(source, requestUrl, headers, callback) }
                }
                return null
            }
        }
        // The episode URL is appended as it is, without encoding.
        view.loadUrl(source.url + url)
        disposable = Observable.timer(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (finished) return@subscribe
                finished = true
                LogHelper.logDebug("parse -> " + source.sourceName + "解析超时..." + formatDuration(TIMEOUT_SECONDS))
                destroyWebView()
                onFinish()
                callback.onFailure(source.sourceName)
            }
    }

    private fun succeed(source: SourceItemResponse, playUrl: String, headers: MutableMap<String, String>, callback: ParseCallback) {
        if (finished) return
        finished = true
        disposable?.dispose()
        val cost = (System.currentTimeMillis() - startTime) / 1000
        LogHelper.logDebug("parse -> " + source.sourceName + "解析成功..." + formatDuration(cost))
        destroyWebView()
        onFinish()
        callback.onSuccess(source.sourceName, playUrl, headers)
    }

    private fun isMediaUrl(url: String): Boolean {
        // The query is dropped and case is ignored, so VIDEO.M3U8?t=1 counts as media.
        val path = url.substringBefore('?').lowercase()
        return path.endsWith(".m3u8") || path.endsWith(".mp4")
    }

    private fun destroyWebView() {
        webView?.let {
            it.stopLoading()
            it.destroy()
        }
        webView = null
    }

    override fun cancel() {
        super.cancel()
        finished = true
        // A WebView must be used on the main thread, so its destruction is posted there.
        mainHandler.post { destroyWebView() }
    }

    companion object {
        private const val TIMEOUT_SECONDS = 15L
    }
}
