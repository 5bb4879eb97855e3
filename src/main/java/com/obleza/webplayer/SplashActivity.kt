/*
 * Entry screen that initializes the application and ad SDKs, fetches splash ad entries from
 * SplashViewModel, may show one ad, then routes onward. An empty list, no matching entry, an ad
 * failure or an ad close each end in navigateNext. navigateNext starts exactly one activity and
 * finishes this one, falling back to MainActivity on any exception.
 */
package com.obleza.webplayer

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ProgressBar
import app.ad.utils.AdManager
import app.ad.utils.AdManager2
import app.tools.LimitVerifier
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.base.BaseApplication
import adcallback.AdCallback
import model.AdInfo2
import viewmodel.SplashViewModel

class SplashActivity : BaseActivity() {

    private lateinit var splashContainer: ViewGroup
    private lateinit var progressBar: ProgressBar
    private val viewModel by lazy {
        createViewModel()
    }
    private fun createViewModel(): SplashViewModel {
        return getViewModel(SplashViewModel::class.java)
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initViews() {
        super.initViews()
        splashContainer = findViewById(R.id.splash_container)
        progressBar = findViewById(R.id.splash_progress)
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        BaseApplication.initialize()
        viewModel.initIronSource(this)
        requestAds()
    }

    private fun requestAds() {
        // The result is dropped if the activity has already gone.
        viewModel.doHttpSplash { ads ->
            if (isActivityGone()) {
                return@doHttpSplash
            }
            showAds(ads)
        }
    }

    private fun showAds(ads : List<AdInfo2>) {
        if (ads.isEmpty()) {
            navigateNext()
            return
        }
        AdManager2.initialize(this)
        // Only an entry whose id equals this fixed constant is used. With no match, adId is 0 and
        // the ad is skipped.
        val adId = ads.firstOrNull { it.id == 1100000010L }?.id?:0L
        if (adId <= 0) {
            navigateNext()
            return
        }
        AdManager.loadAd(this, adId, object: AdCallback() {
            override fun onAdFailed(errorCode: Int) {
                super.onAdFailed(errorCode)

                // On failure the ad manager is torn down before moving on. On close it just
                // navigates.
                AdManager.destroy()
                navigateNext()
            }

            override fun onAdClosed(adId: Any?, vararg tag: Int) {
                super.onAdClosed(adId, *tag)
                navigateNext()
            }
        })
    }

    private fun navigateNext() {
        try {
            // When the flag is false, WebPlayerActivity opens regardless of extras.
            val cacheFlag = LimitVerifier.isCacheFlagSet()
            if (!cacheFlag) {
                startActivity(Intent(this, WebPlayerActivity::class.java))
                finish()
                return
            }
            val params = intent?.extras
            if (params == null)  {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                return
            }
            // The incoming videoId is a String extra, parsed to Long and forwarded as a Long
            // extra. For example, "42" opens VideoPlayerActivity with 42, while "abc", "0" or a
            // missing value goes to MainActivity.
            val videoId = params.getString("videoId")?.toLongOrNull() ?: 0L
            if (videoId <= 0) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                return
            }
            startActivity(
                Intent(this, VideoPlayerActivity::class.java)
                    .putExtra("videoId", videoId)
            )
            finish()
        } catch (e: java.lang.Exception) {
            // Any routing exception is printed and still leads to MainActivity, so the splash
            // never stays open.
            e.printStackTrace()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
