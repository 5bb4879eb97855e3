/*
 * Base for the app's activities. It sets night mode and bar style before creation, then runs the
 * subclass hooks in a fixed order. It also joins EventBus for theme changes and listens for
 * network state. On each connection it refreshes the token, then asks for an upgrade, which
 * UpdateResponseCallback shows as a dialog or a page. It keeps one error, loading and upgrade
 * dialog per activity and releases them with its subscriptions in onDestroy. All resources go
 * through a density adjustment.
 */
package com.obleza.webplayer.base

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.ads.AdManager
import app.dialog.UpgradeDialog
import app.tools.AnalyticsHelper
import app.tools.AppConstants
import app.tools.AppHelper
import app.tools.LogHelper
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.obleza.webplayer.AddNetworkVideoActivity
import com.obleza.webplayer.DownloadPlayerActivity
import com.obleza.webplayer.DownloadSkitsPlayActivity
import com.obleza.webplayer.MainActivity
import com.obleza.webplayer.SplashActivity
import com.obleza.webplayer.UpgradeActivity
import com.obleza.webplayer.VideoPlayerActivity
import com.obleza.webplayer.VideoPlayerSkitsActivity
import com.obleza.webplayer.WebPlayerActivity
import com.obleza.webplayer.WebVideoPlayerActivity
import com.obleza.webplayer.dialog.CommonDialogFragment
import com.obleza.webplayer.dialog.CommonLoadingDialogFragment
import com.obleza.webplayer.event.AppThemeEvent
import com.obleza.webplayer.network.response.UpdateContentResponse
import com.obleza.webplayer.network.response.UpdateResponse
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ResultCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import viewmodel.BaseViewModel

/**
 * Activity 的基类
 */
abstract class BaseActivity : AppCompatActivity(), NetworkUtils.OnNetworkStatusChangedListener {

    /**
     * Cached error dialog; it may be a fragment restored from the fragment manager under the tag
     * "errorDialog".
     */
    private var errorDialog: CommonDialogFragment? = null

    /**
     * Cached loading dialog, looked up under the tag "loadingDialog" when null.
     */
    private var loadingDialog: CommonLoadingDialogFragment? = null

    protected var isTablet: Boolean = false

    /**
     * 是否已经上报过屏幕布局类型
     */
    private var hasInitResources: Boolean = false

    abstract fun getLayoutId(): Int

    /**
     * At most one upgrade dialog per activity; showUpgradeDialog dismisses the old one before
     * making a new one.
     */
    var upgradeDialog: UpgradeDialog? = null

    // 网络连接后，检查是否有新版本需要更新
    override fun onConnected(networkType: NetworkUtils.NetworkType?) {
        // A null type arrives with no usable connection, so no token or upgrade request is made.
        if (networkType == null) {
            return
        }

        // The ViewModel comes from ViewModelProvider(this), so viewModelScope lives with this
        // activity's ViewModelStore and is cancelled when it is cleared.
        val viewModel = getViewModel(BaseViewModel::class.java)
        viewModel.viewModelScope.launch {
            try {
                // The token refresh must finish first; any failure ends the coroutine, so no
                // upgrade request goes out without a valid token.
                if (!viewModel.isTokenValid()) {
                    withContext(Dispatchers.IO) {
                        viewModel.getTokenResponse()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return@launch
            }

            try {
                // SPUtils returns false when the key is absent, so the upgrade check runs only
                // after appMode has been stored as true.
                if (!SPUtils.getInstance().getBoolean(AppConstants.appMode)) {
                    return@launch
                }

                if (BaseApplication.shouldSkipUpgradeCheck()) {
                    return@launch
                }

                if (UpgradeDialog.isDialogShowing()) {
                    return@launch
                }

                // The callback holds this activity and checks isActivityGone before touching it.
                viewModel.doHttpUpgrade(UpdateResponseCallback(this@BaseActivity))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDisconnected() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the default night mode is set before AppCompat creates
        // this activity's delegate.
        applyStatusBarStyle()

        super.onCreate(savedInstanceState)

        // 需要拦截时不再继续初始化
        if (AppHelper.shouldInterceptCreate(this)) {
            // On interception, no layout, hooks, EventBus or network listener are set up.
            return
        }

        // Called with its default true, which sets FLAG_SECURE on every activity except
        // DownloadPlayerActivity.
        isScreenRecord()

        // Hook order: the layout exists before initViews, views before initListeners, and
        // listeners before initData.
        setContentView(getLayoutId())
        initViews()
        initListeners()
        initData(savedInstanceState)
        // Registering after initData means a pending sticky AppThemeEvent arrives only once the
        // activity is fully set up.
        registerEventBus()

        // Registered last, so onConnected can fire only after initialization is complete.
        NetworkUtils.registerNetworkStatusChangedListener(this)
    }

    override fun getResources(): Resources? {
        val res = super.getResources()
        // The screen-layout analytics event is logged once per activity instance, on the first
        // getResources call, which can come from inside super.onCreate.
        if (!hasInitResources) {
            hasInitResources = true

            try {
                val isTabletLayout = AppHelper.isTablet(res)
                AnalyticsHelper.logEventWithKey(
                    "ScreenEvent", "isTableLayout",
                    isTabletLayout.toString()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Every call returns the density-adjusted resources, including the calls made by
        // isDarkMode and the framework.
        return AppHelper.adjustDensity(this, res, 360)
    }

    fun registerEventBus() {
        // splash 无需订阅
        if (this is SplashActivity) {
            return
        }

        // Guarded because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun showErrorDialog(
        message: String,
        title: String? = null,
        onClickListener: View.OnClickListener? = null,
        bottomTxt: String? = null,
        bottomListener: View.OnClickListener? = null
    ) {
        // Reuses a dialog the fragment manager already holds under the tag, such as one restored
        // after recreation, so two copies are not shown.
        if (errorDialog == null) {
            val d = supportFragmentManager.findFragmentByTag("errorDialog")
            errorDialog = if (d is CommonDialogFragment) d else CommonDialogFragment()
        }

        // New data is set even when the dialog is visible; the early return below only skips
        // showing it a second time.
        errorDialog?.setDialogData(message, title, onClickListener, bottomTxt, bottomListener)

        if (errorDialog?.isVisible == true) return

        try {
            // showNow throws if the state is already saved; that exception is caught and printed.
            errorDialog?.showNow(supportFragmentManager, "errorDialog")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 显示loading
     */
    fun showLoadingDialog() {
        if (loadingDialog == null) {
            val d = supportFragmentManager.findFragmentByTag("loadingDialog")
            loadingDialog = if (d is CommonLoadingDialogFragment) d else CommonLoadingDialogFragment()
        }
        // Checks isAdded rather than isVisible, so a dialog that is being added is not shown
        // again.
        if (loadingDialog?.isAdded == true) return
        try {
            loadingDialog?.showNow(supportFragmentManager, "loadingDialog")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected open fun applyStatusBarStyle() {

        // 默认跟随系统
        var currentTheme = !isDarkMode()

        // Stored modes: 0 follows the system, MODE_NIGHT_NO (1) forces day, and any other value,
        // including MODE_NIGHT_YES (2), forces night.
        val mode = SPUtils.getInstance().getInt(AppConstants.appTheme, 0)
        when (mode) {
            0 -> {
                // 跟随系统的话
            }
            AppCompatDelegate.MODE_NIGHT_NO -> {
                // 白天模式
                currentTheme = true
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            else -> {
                // 夜间模式
                currentTheme = false
                // currentTheme is true for day style; it is passed to light(...) for the bars in
                // the branches below.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }

        LogHelper.logError("当前的模式：isDayStyle= $currentTheme")

        // Splash draws under a status bar that does not fit the window and a transparent
        // navigation bar.
        if (this is SplashActivity) {
            UltimateBarX.statusBar(this)
                .fitWindow(false)
                .apply()
            UltimateBarX.navigationBar(this)
                .transparent()
                .apply()
        } else if (this is UpgradeActivity) {
            UltimateBarX.statusBar(this)
                .fitWindow(true)
                .transparent()
                .apply()
            UltimateBarX.navigationBar(this)
                .light(currentTheme)
                .apply()
        } else if (this is VideoPlayerActivity || this is DownloadPlayerActivity
            || this is DownloadSkitsPlayActivity || this is WebVideoPlayerActivity || this is VideoPlayerSkitsActivity) {

            // 播放页面不设置状态栏
        } else if (this is WebPlayerActivity || this is AddNetworkVideoActivity) {
            UltimateBarX.statusBar(this)
                .fitWindow(true)
                .transparent()
                .apply()
            UltimateBarX.navigationBar(this)
                .light(currentTheme)
                .apply()
        } else {
            // 当时MainActivity的时候，黑色的bar布局
            if (this is MainActivity) {
                // MainActivity and ordinary pages get the same opaque black status bar, fitted to
                // the window.
                UltimateBarX.statusBarOnly(this)
                    .fitWindow(true)
                    .color(0xFF000000.toInt())
                    .light(currentTheme)
                    .apply()
            } else {
                // 普通的页面，黑色的bar布局
                UltimateBarX.statusBarOnly(this)
                    .fitWindow(true)
                    .color(0xFF000000.toInt())
                    .light(currentTheme)
                    .apply()
            }
        }
    }

    protected open fun initViews() {
    }

    protected open fun initData(savedInstanceState: Bundle?) {
    }

    protected open fun initListeners() {
    }

    /**
     * 根据设备类型获取列数
     */
    fun getColumnCount(isPortrait: Boolean): Int {
        // Portrait returns 9 columns on tablets and 6 otherwise; landscape returns 3 and 2.
        return if (isPortrait) {
            if (isTablet) 9 else 6
        } else {
            if (isTablet) 3 else 2
        }
    }

    /**
     * 根据设备类型获取 GridLayout 的列数
     */
    fun getGridColumnCount(): Int {
        return if (isTablet) 5 else 3
    }

    /**
     * 主题改变
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAppThemeChangedEvent(event: AppThemeEvent) {
        // The event is sticky, so each activity that registers later also applies the last posted
        // mode.
        AppCompatDelegate.setDefaultNightMode(event.mode)
    }

    override fun onDestroy() {
        super.onDestroy()

        // DialogFragment.dismiss throws once state is saved, so the cached dialogs are dismissed
        // and cleared only before that point.
        if (!supportFragmentManager.isStateSaved) {
            errorDialog?.dismiss()
            errorDialog = null

            loadingDialog?.dismiss()
            loadingDialog = null
        }

        upgradeDialog?.dismiss()
        upgradeDialog = null

        // Checked because splash and intercepted activities never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        NetworkUtils.unregisterNetworkStatusChangedListener(this)
    }

    override fun onPause() {
        super.onPause()
        AdManager.pauseAds(this)
    }

    override fun onResume() {
        super.onResume()
        AdManager.resumeAds(this)
    }

    protected open fun <T : ViewModel> getViewModel(modelClass: Class<T>): T {
        // Returns the same instance for a class across configuration changes of this activity.
        val viewModelProvider = ViewModelProvider(this)
        return viewModelProvider.get(modelClass)
    }

    protected fun isActivityGone(): Boolean {
        return isFinishing || isDestroyed
    }

    /**
     * 当前的Activity是否是黑色模式
     */
    private fun isDarkMode(): Boolean {
        // Missing resources or configuration fall back to night, so the activity is then treated
        // as dark.
        val mode = resources?.configuration?.uiMode ?: Configuration.UI_MODE_NIGHT_YES

        // Example: uiMode 0x21 masked with 0x30 gives 0x20, which equals UI_MODE_NIGHT_YES, so the
        // result is true.
        return mode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Receives the upgrade response; it shows an upgrade only when the server version is above the
     * installed one.
     */
    private class UpdateResponseCallback(private val mActivity: BaseActivity) : ResultCallback<UpdateResponse> {

        override fun onSuccess(t: UpdateResponse) {
            // The response can arrive after the activity has finished, so nothing is shown then.
            if (this.mActivity.isActivityGone()) {
                // 页面已经关闭了
                return
            }

            if (t.data == null) {
                // 当前data为null，直接结束
                return
            }

            val versionCode = AppUtils.getAppVersionCode()
            // A missing versionNumber becomes -1, which never exceeds a real version code, so no
            // upgrade is offered.
            val latestVersion = t.data?.versionNumber ?: -1

            if (latestVersion > versionCode) {
                // 统计
                val type = if (t.data != null && t.data?.type == 0) "弹窗" else "页面"
                AnalyticsHelper.logEventWithKey(
                    "upgrade",
                    "show_dialog",
                    "${UpdateResponseCallback::class.java.simpleName} -> $type"
                )

                // type 0 shows the in-activity dialog; any other type, including null, opens
                // UpgradeActivity with the data under "main_to_update".
                if (t.data != null && t.data?.type == 0) {
                    // 通过全局弹框来更新
                    this.mActivity.showUpgradeDialog(t.data)
                } else {
                    // 通过页面升级
                    val intent = Intent(this.mActivity, UpgradeActivity::class.java)
                    intent.putExtra("main_to_update", t.data)
                    this.mActivity.startActivity(intent)
                }
            }
        }

        /**
         * Errors are ignored; no upgrade UI is shown.
         */
        override fun onError(msg: String) {
        }
    }

    fun showUpgradeDialog(update: UpdateContentResponse?) {
        // Skipped when the activity is finishing or destroyed, since a dialog cannot attach to a
        // dead window.
        if (this.isActivityGone() || update == null) return

        try {
            // Any earlier dialog is closed first, so only one upgrade dialog stays open.
            upgradeDialog?.dismiss()
            upgradeDialog = null

            upgradeDialog = UpgradeDialog(this, update)
            upgradeDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
            AnalyticsHelper.logEventWithKey("upgrade", "show_dialog_error", e.message)
        }
    }

    /**
     * A question with a confirm and, when [cancel] is given, a cancel button. [onConfirm] runs
     * before the dialog closes.
     */
    fun showConfirmDialog(
        message: String,
        confirm: String,
        onConfirm: (View) -> Unit,
        cancel: String? = null,
        onCancel: ((View) -> Unit)? = null
    ) {
        // Wraps the Kotlin lambdas as View.OnClickListener; with no onCancel, the bottom listener
        // is null.
        showErrorDialog(
            message,
            confirm,
            { v -> onConfirm(v) },
            cancel,
            onCancel?.let { block -> View.OnClickListener { v -> block(v) } }
        )
    }

    /**
     * A message with one button.
     */
    fun showDialog(message: String, button: String, onClick: (View) -> Unit) {
        // Only the first listener is set, so the bottom text and bottom listener stay null.
        showErrorDialog(message, button, { v -> onClick(v) })
    }

    fun dismissErrorDialog() {
        errorDialog?.dismiss()
    }

    fun dismissLoadingDialog() {
        // Allows state loss, so this is safe to call after onSaveInstanceState, unlike
        // dismissErrorDialog.
        loadingDialog?.dismissAllowingStateLoss()
    }

    /**
     * 应用到当前Activity中, FLAG_SECURE:防止截屏截图
     */
    protected open fun isScreenRecord(canRecord: Boolean = true) {
        // true sets FLAG_SECURE, which blocks screenshots and recording, except on
        // DownloadPlayerActivity; false clears the flag.
        if (canRecord) {
            if (this !is DownloadPlayerActivity) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
