/*
 * Drives a startup screen that loads ads, fetches data through a WebViewModel and then either
 * forwards to MainActivity or builds a three-tab pager. It also offers a keyword check that can
 * unlock MainActivity, and asks for notification permission. Views are lateinit fields filled in
 * initViews, and initData uses them at once, so initViews must run before initData. Fetch results
 * come back through callbacks that first check isActivityGone. A failed fetch shows an error view
 * whose retry button calls fetchData again.
 */
package com.obleza.webplayer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import adapter.TabPagerAdapter
import adcallback.AdCallback
import app.ad.utils.AdManager
import app.ad.utils.AdManager2
import app.ad.utils.CommonAdTools
import app.ad.utils.PrivacyManager
import app.tools.AppConstants
import app.tools.AppHelper
import app.tools.ToastHelper
import com.blankj.utilcode.util.SPUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.fragment.web.LocalVideoListFragment
import com.obleza.webplayer.fragment.web.NetworkVideoListFragment
import com.obleza.webplayer.fragment.web.WebDownloadFragment
import com.obleza.webplayer.widget.LoadingView
import viewmodel.WebViewModel

class WebPlayerActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_web_player

    /**
     * Lazily obtained through getViewModel on first use, which is fetchData from initData; the
     * search button uses the same instance.
     */
    val searchPresenter by lazy { createPresenter() }

    /**
     * tabTitles and fragments are matched by index, since configureTab reads tabTitles at the
     * pager position, so both lists must keep the same length and order.
     */
    val tabTitles by lazy { createTabTitles() }
    val fragments by lazy { createFragments() }

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var loadingView: LoadingView
    private lateinit var btnSearch: TextView
    private lateinit var etSearch: EditText
    private lateinit var btnConnectUs: TextView
    private lateinit var adRoot: ConstraintLayout
    private lateinit var layoutNotify: View

    /**
     * Nullable, so onDestroy skips destroyAdLoader when initData never created the helper.
     */
    private var adHelper: CommonAdTools? = null

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        PrivacyManager.instance.init(this)
        if (!AdManager2.instance.isReady) {
            AdManager2.instance.load(this)
        }

        adHelper = CommonAdTools()
        // The container is made visible before showAd fills it; on failure it is set to GONE, so
        // no empty ad space stays on screen.
        adHelper?.requestAd(this, 1100000002L, object : AdCallback() {
            override fun onAdLoaded(data: Any?, vararg tag: Int) {
                super.onAdLoaded(data, *tag)
                adRoot.visibility = View.VISIBLE
                adHelper?.showAd(adRoot)
            }

            override fun onAdLoadFailed(code: Int) {
                super.onAdLoadFailed(code)
                adRoot.visibility = View.GONE
            }
        })
        // Loading is shown before the fetch; onLoadSuccess later hides it, and onSearchError
        // replaces it with the error view.
        loadingView.showLoading()
        fetchData()
        // Runs right away and does not wait for the fetch result.
        checkNotificationPermission()
    }

    override fun initViews() {
        super.initViews()
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.view_pager)
        loadingView = findViewById(R.id.loading_view)
        btnSearch = findViewById(R.id.btn_search)
        etSearch = findViewById(R.id.et_search)
        btnConnectUs = findViewById(R.id.btn_connect_us)
        adRoot = findViewById(R.id.ad_root)
        layoutNotify = findViewById(R.id.layout_notify)
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        viewPager.isUserInputEnabled = true
    }

    override fun initListeners() {
        super.initListeners()
        btnSearch.setOnClickListener(this::onSearchClick)
        btnConnectUs.setOnClickListener(this::onConnectUsClick)
        layoutNotify.setOnClickListener(this::onNotifyLayoutClick)
    }

    override fun onDestroy() {
        super.onDestroy()
        adHelper?.destroyAdLoader()
    }

    override fun onResume() {
        super.onResume()
        // Resume is only forwarded once the ad reports ready, so no resume is sent for an ad that
        // has not loaded.
        if (AdManager.instance.isAdReady()) {
            AdManager.instance.resume(this)
        }

    }

    override fun onPause() {
        super.onPause()
    }

    private fun createPresenter(): WebViewModel{
        return getViewModel(WebViewModel::class.java)
    }

    private fun onSearchClick(view: View) {
        val keyWord = etSearch.text.toString()
        // Empty input returns before any loading is shown; whitespace-only text is not empty and
        // is still sent to verifyApp.
        if (TextUtils.isEmpty(keyWord)) {
            return
        }
        loadingView.showLoading()
        searchPresenter.verifyApp(keyWord) {
            onSearchResult(it)
        }
    }

    private fun onConnectUsClick(view: View) {
        startActivity(Intent(this, SuggestActivity::class.java))
    }

    private fun onNotifyLayoutClick(view: View) {
        startActivity(Intent(this, SuggestActivity::class.java))
        // The banner stays hidden after this unless onLoadSuccess runs again with success true.
        layoutNotify.visibility = View.GONE
    }

    fun fetchData() {
        // The success callback carries a Boolean that later sets the banner's visibility; the
        // error callback carries an optional message for the error view.
        searchPresenter.doHttpMain({ success ->
            onLoadSuccess(success)
        }, { error ->
            onSearchError(error)
        })
    }

    private fun onSearchResult(success: Boolean) {
        // Callbacks can arrive after the activity is finishing or destroyed, so view updates and
        // activity starts are skipped in that case.
        if (isActivityGone()) return
        loadingView.hideLoadingView()
        if (!success) {
            ToastHelper.showToast("未搜索到结果！")
            return
        }
        // Stores the mode flag and the verified flag before starting MainActivity; finish removes
        // this screen, so Back does not return to it.
        SPUtils.getInstance().put(AppConstants.getAppMode(), true)
        AppHelper.setVerifiedFlag()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun onLoadSuccess(success: Boolean) {
        if (isActivityGone()) return
        loadingView.hideLoadingView()
        // While privacy is not accepted, the tabs are never built: the mode flag is stored and
        // MainActivity replaces this screen.
        if (!BaseApplication.isPrivacyAccepted()) {
            SPUtils.getInstance().put(AppConstants.getAppMode(), true)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        initViewPager()
        layoutNotify.visibility = if (success) View.VISIBLE else View.GONE
    }

    private fun onSearchError(error: String?) {
        if (isActivityGone()) return
        // A null error message falls back to the load_failed string resource.
        val str = error ?: getString(R.string.load_failed)
        val strRetry = getString(R.string.retry)
        loadingView.showError(str, strRetry) { view -> onRetryClick(view) }
    }

    private fun onRetryClick(view: View) {
        loadingView.showLoading()
        // The loading view is shown at once, and the new request starts 500 ms later through the
        // view's message queue.
        loadingView.postDelayed({ retryRequest() }, 500)
    }

    private fun retryRequest() {
        fetchData()
    }
    private fun createFragments(): ArrayList<BaseFragment> {
        return arrayListOf<BaseFragment>(
            LocalVideoListFragment(),
            NetworkVideoListFragment(),
            WebDownloadFragment()
        )
    }

    private fun createTabTitles(): ArrayList<String> {
        return arrayListOf("本地视频", "网络视频", "视频下载")
    }

    private fun initViewPager() {
        val adapter = TabPagerAdapter(this, fragments)
        viewPager.adapter = adapter
        // The true argument lets the mediator rebuild tabs when the adapter's data changes; each
        // tab is styled through configureTab.
        TabLayoutMediator(tabLayout, viewPager, true, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            configureTab(tab, position)
        }).apply {
            attach()
        }
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Only the tab at position 0 gets bold text, and this is set once when the tab is created,
        // not when the selection changes.
        tab.setCustomView(R.layout.item_tab_title)
        val view = tab.customView
        val tvTitle = view?.findViewById<TextView>(R.id.tv_tab_title)
        tvTitle?.text = tabTitles[position]
        if (position == 0) {
            tvTitle?.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        } else {
            tvTitle?.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
        }
    }

    fun checkNotificationPermission() {
        // All four conditions must hold: privacy not accepted, no stored refusal, API 33 or
        // higher, and permission not yet granted. If a rationale should be shown, the explanatory
        // dialog comes first; otherwise the system prompt is requested directly with code 1001,
        // which onRequestPermissionsResult handles.
        if (!BaseApplication.isPrivacyAccepted() && 
            !SPUtils.getInstance().getBoolean(AppConstants.getIsRefuseNotification()) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                showNotificationDialog()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }

    private fun showNotificationDialog() {
        showErrorDialog(
            "我们只会给您发送新剧更新的消息通知，我们不会发送任何其他与剧无关的消息通知。您若关闭，将无法收到新剧更新的消息提醒！",
            "授权",
            { requestNotificationPermission(it) },
            "拒绝",
            { onRejectNotification(it) }

        )
    }

    private fun requestNotificationPermission(view: View) {
        // Below API 33 there is no runtime notification permission to request, so the button only
        // closes the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        } else {
            dismissErrorDialog()
        }
    }

    private fun onRejectNotification(view: View) {
        // The stored refusal makes later checkNotificationPermission calls skip asking entirely.
        SPUtils.getInstance().put(AppConstants.getIsRefuseNotification(), true)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1001 -> {
                // An empty result array, such as from an interrupted request, counts as not
                // granted. A denial that still allows a rationale shows the dialog again, while a
                // denial without one stores the refusal flag so the user is not asked again.
                if (grantResults.isNotEmpty() &&
                    grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    // Everything granted; nothing more to do.
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationDialog()
                } else {
                    SPUtils.getInstance().put(AppConstants.getIsRefuseNotification(), true)
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }
}
