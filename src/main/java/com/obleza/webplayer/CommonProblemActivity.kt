/*
 * Shows the FAQ page in a WebView. initViews binds the view and applies its settings. initData
 * then loads a URL built from RetrofitUtils.FAQ_URL and the app id read from assets. The lifecycle
 * overrides pass pause, resume and destroy on to the WebView, and FaqWebViewClient keeps link taps
 * inside this view.
 */
package com.obleza.webplayer

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import app.tools.AppHelper

import com.obleza.webplayer.base.BaseActivity

class CommonProblemActivity : BaseActivity() {

    /**
     * Bound in initViews; initData and the lifecycle overrides assume it is already set.
     */
    lateinit var webView: WebView;

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView() {
        webView.setWebViewClient(FaqWebViewClient())
        // 设置WebView背景
        webView.setBackgroundColor(Color.WHITE)
        // 获取WebView设置对象
        val webSettings: WebSettings = webView.getSettings()
        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true)
        // 禁用自适应屏幕宽度，一般不需要
        webSettings.setUseWideViewPort(false)
        // 禁用概览模式加载页面，禁用后页面将按实际大小显示
        webSettings.setLoadWithOverviewMode(false)
        // 支持缩放
        webSettings.setSupportZoom(true)
        // 启用内置缩放控件
        webSettings.setBuiltInZoomControls(true)
        // 隐藏缩放控制按钮
        webSettings.setDisplayZoomControls(false)
        // 设置缓存模式为不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        // 禁止WebView访问文件系统
        webSettings.setAllowFileAccess(false)
        // 禁止WebView自动打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false)
        // 启用自动加载图片功能
        webSettings.setLoadsImagesAutomatically(true)
        // 启用DOM存储
        webSettings.setDomStorageEnabled(true)
        // 禁止多窗口模式
        webSettings.setSupportMultipleWindows(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroyed after super.onDestroy; the view must not be used after this.
        webView.destroy()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun getLayoutId(): Int {
        return ResourceIds.LayoutResIds.activity_common_problem
    }


    override fun initData(savedInstanceState: Bundle?) {
        // The format adds no separator before "html", so FAQ_URL needs a trailing "/". A base of
        // "B/" and an app id of "7" give "B/html/faq/7.html".
        val urlStr = String.format("%shtml/faq/%s.html", network.RetrofitUtils.FAQ_URL,
            AppHelper.readAssetByAppId())
        webView.loadUrl(urlStr)
    }

    override fun initViews() {
        super.initViews()
        webView = findViewById<WebView>(ResourceIds.IdIds.web_view)
        setupWebView()
    }

    class FaqWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val uri = request?.getUrl();
            val url = uri?.toString()
            if (url != null && !TextUtils.isEmpty(url)) {
                // The system calls this request-based overload only from API 24 on, so this branch
                // covers 24 and 25. There the link is loaded in this view and true is returned.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    view?.loadUrl(url);
                    return true;
                }
            }
            // Returning false lets the WebView load the link itself, in place, because a client is
            // set.
            return false;
        }
    }
}
