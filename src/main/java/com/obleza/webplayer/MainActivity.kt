/*
 * Hosts the main tabbed screen. It starts the privacy and ad SDKs, registers a double-press exit
 * and shows a loading view while MainViewModel fetches home data. The success callback either
 * routes an upgrade (to a dialog or to UpgradeActivity) or shows the notice dialog, then binds the
 * pager and builds the tabs. The error callback turns the loading view into a retry prompt that
 * reloads after a delay. Once home data has loaded, the notification permission flow runs, and
 * permission results under request code 1001 lead back to the same prompt.
 */
package com.obleza.webplayer

import adapter.MainPagerAdapter
import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.viewpager2.widget.ViewPager2
import app.ad.utils.AdManager
import app.ad.utils.AdManager2
import app.ad.utils.PrivacyManager
import app.dialog.NoticeDialog
import app.tools.AnalyticsHelper
import app.tools.AppConstants
import task.DelayedTask
import task.isFinished
import app.tools.PermissionUtils
import app.tools.RxTimerHelper
import app.tools.ToastHelper
import com.blankj.utilcode.util.SPUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.event.RestartAppEvent
import com.obleza.webplayer.network.response.NoticeResponse
import com.obleza.webplayer.network.response.UpdateContentResponse
import com.obleza.webplayer.widget.LoadingView
import org.greenrobot.eventbus.Subscribe
import viewmodel.MainViewModel

class MainActivity : BaseActivity() {

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var viewTop: View
    private lateinit var layoutNotify: View
    private lateinit var loadingView: LoadingView

    /**
     * Created on first use, which is the first loadHomeData call.
     */
    private val viewModel: MainViewModel by lazy { getViewModel(MainViewModel::class.java) }

    /**
     * One instance feeds both the pager and the tab titles, so titles() needs an entry for every
     * page position the mediator asks about.
     */
    private val pagerAdapter: MainPagerAdapter by lazy { MainPagerAdapter(this) }

    // 退出计时器
    private var exitTimer: DelayedTask? = null

    /**
     * Runs on every resume, so a ready ad is shown each time the screen returns to the foreground,
     * not only at launch.
     */
    override fun onResume() {
        super.onResume()
        if (AdManager.isAdReady()) {
            AdManager.show(this)
        }

    }

    // 处理返回
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // A timer that exists and is not finished means the first press was recent. The field
            // is cleared before finish() so no old timer is reused.
            if (exitTimer != null && exitTimer?.isFinished() == false) {
                exitTimer = null
                finish()
                return
            }
            ToastHelper.showToast(getString(R.string.exit_first))
            // A first press, or a press after the timer has finished, warns the user and starts a
            // 2500 timer. Its callback is empty; the timer only marks the exit window.
            exitTimer = RxTimerHelper.subscribeInterval(2500L) {}
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    @Subscribe
    fun onRestartApp(event: RestartAppEvent){
        // Puts the screen back into the loading state and runs the same request as at startup.
        loadingView.showLoading()
        loadHomeData()
    }


    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        initSdks()
        //注册返回处理
        onBackPressedDispatcher.addCallback(this, backCallback)
        // loadingView is assigned in initViews. That must run before this point, or the lateinit
        // access throws.
        loadingView.showLoading()
        loadHomeData()
    }

    override fun initViews() {
        super.initViews()
        viewTop = findViewById(R.id.viewTop)
        viewPager = findViewById(R.id.viewPager)
        tabLayout = findViewById(R.id.tabs)
        layoutNotify = findViewById(R.id.layoutNotify)
        loadingView = findViewById(R.id.loading_view)
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // Swiping is disabled, so pages change only through the tabs.
        viewPager.isUserInputEnabled = false
    }

    override fun initListeners() {
        layoutNotify.setOnClickListener(::onNotifyClick)
    }

    private fun setupTabs() {
        // The attached mediator makes the tab count follow the adapter. Positions past 3 fall to
        // icon id 0.
        TabLayoutMediator(tabLayout, viewPager, true) { tab, position ->
            val iconId = when (position) {
                0 -> R.drawable.icon_tab_home
                1 -> R.drawable.icon_tab_boosting
                2 -> R.drawable.icon_tab_scan
                3 -> R.drawable.icon_tab_setting
                else -> 0
            }
            tab.setCustomView(R.layout.tab_layout_main_bottom)
            tab.customView?.findViewById<TextView>(R.id.text1)?.text =
                pagerAdapter.titles()[position]
            tab.customView?.findViewById<ImageView>(R.id.img_icon)
                ?.setBackgroundResource(iconId)
        }.attach()
    }

    private fun onHomeDataLoaded(
        isNotice: Boolean,
        model: UpdateContentResponse?,
        data: NoticeResponse?
    ) {
        loadingView.hideLoadingView()
        model?.let {
            // For example, type 0 logs "弹窗" and opens the dialog, while type 1 logs "页面" and opens
            // UpgradeActivity.
            val clickEvent = if (it.type == 0) "弹窗" else "页面"
            AnalyticsHelper.logEventWithKey("upgrade", "show_dialog", "首页接口 -> $clickEvent")
            if (it.type == 0){
                showUpgradeDialog(it)
            }else{
                val intent = Intent(this, UpgradeActivity::class.java)
                intent.putExtra("main_to_update", it)
                startActivity(intent)
                // On a forced update the main screen closes, leaving only UpgradeActivity.
                if (it.foreceUpdate) finish()
            }
        } ?: run {
            // The notice dialog is shown only when there is no upgrade model; data itself may be
            // null here.
            NoticeDialog.show(this, data)
        }
        layoutNotify.visibility = if (isNotice) View.VISIBLE else View.GONE
        // The tab bar and top view are hidden while isPrivacyAccepted is true and shown otherwise.
        if (BaseApplication.isPrivacyAccepted) {
            tabLayout.visibility = View.GONE
            viewTop.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
            viewTop.visibility = View.VISIBLE
        }
        // 绑定数据
        viewPager.adapter = pagerAdapter
        // Posting defers building the tabs to a later message, after the adapter set above is in
        // place.
        viewTop.post { setupTabs() }

        // Request code 1001 is the same one matched in onRequestPermissionsResult.
        PermissionUtils.requestNotificationPermission(this, 1001) {
            onNotificationRequestDone()
        }
    }

    fun onNotifyClick(view: View) {
        startActivity(Intent(this, SuggestActivity::class.java))
        // The entry hides after it is opened and appears again only when a later home load reports
        // isNotice.
        layoutNotify.visibility = View.GONE
    }

    /** 请求通知权限后的后续处理（例如弹出提示等） */
    fun onNotificationRequestDone() {
        showNotificationPrompt()
    }

    fun onLoadError(message: String?) {
        loadingView.hideLoadingView()
        // A null message falls back to the generic loading-failed text.
        val errorMessage = message ?: getString(R.string.loading_failed)
        loadingView.showError(
            errorMessage,
            getString(R.string.retry)
        ) { view -> onRetryClick(view) }
    }

    fun onRetryClick(view: View) {
        loadingView.showLoading()
        // The 1000 ms delay keeps the loading state visible before the new request starts.
        loadingView.postDelayed({ retryLoad() }, 1000)
    }

    // 加载失败后重新加载数据
    private fun retryLoad() {
        loadHomeData()
    }


    private fun loadHomeData() {
        viewModel.doHttpMain({ isNotice, model, data ->
            onHomeDataLoaded(isNotice, model, data)
        }, { msg ->
            onLoadError(msg)
        })
    }

    private fun initSdks() {
        PrivacyManager.init(this)
        // The check lets initData run again without initializing AdManager2 a second time.
        if (!AdManager2.isInitialized()){
            AdManager2.init(this)
        }

    }


    // 通知权限弹窗
    private fun showNotificationPrompt() {
        showErrorDialog(
            getString(R.string.notification_permission_msg),
            getString(R.string.notification_permission_allow),
            { view -> onRequestNotificationClick(view) },
            getString(R.string.notification_permission_setting),
            { v -> openPermissionSettings(v) }
        )
    }

    private fun onRequestNotificationClick(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The POST_NOTIFICATIONS runtime permission exists only from API 33. Its result
            // arrives in onRequestPermissionsResult under code 1001.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        } else {
            // Below API 33 there is no runtime request to make, so the prompt is simply closed.
            dismissErrorDialog()
        }
    }

    private fun openPermissionSettings(view: View) {
        SPUtils.getInstance().put(AppConstants.isRefuseNotification, true)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // PermissionUtils receives the raw grantResults. The lambda passed to it leads back to
            // showNotificationPrompt through onNotificationPermissionResult.
            1001 -> PermissionUtils.onPermissionResult(this, grantResults) {
                onNotificationPermissionResult()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun onNotificationPermissionResult() {
        showNotificationPrompt()
    }


}
