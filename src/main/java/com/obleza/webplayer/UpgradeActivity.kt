/*
 * Shows an app-upgrade prompt whose content comes from the launching Intent or, if absent, from
 * the view model's checkUpgrade request; both paths end in populateUi, which fills the title, HTML
 * body and button labels and wires the buttons. When foreceUpdate is true, the cancel button and a
 * repeated back press exit the whole app; otherwise they only finish this screen. A shared
 * logBuilder collects each step in order and is sent as one analytics event at each outcome. The
 * lateinit views are read by requestUpdateInfo and populateUi, so initViews must bind them first.
 */
package com.obleza.webplayer

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import network.ResultCallback
import com.blankj.utilcode.util.AppUtils
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.network.response.UpdateContentResponse
import com.obleza.webplayer.network.response.UpdateResponse
import com.obleza.webplayer.widget.LoadingView
import task.DelayedTask
import app.tools.AnalyticsHelper
import app.tools.AppHelper
import app.tools.RxTimerHelper
import app.tools.ToastHelper
import viewmodel.BaseViewModel

/**
 * 版本升级页面。
 *
 * 这里同时处理“参数包带入的升级内容”和“页面启动后补拉接口”两条路径，
 * 最终都统一渲染为标题、正文、升级按钮和取消按钮的交互。
 */
class UpgradeActivity : BaseActivity() {
    private lateinit var titleView: TextView
    private lateinit var contentView: TextView
    private lateinit var updateButton: TextView
    private lateinit var cancelButton: TextView
    private lateinit var loadingView: LoadingView

    /** 强制升级点击返回键后创建的计时任务。 */
    private var countdownJob: DelayedTask? = null

    /** 当前页面持有的升级内容；未传入时会通过接口补拉。 */
    private var updateContent: UpdateContentResponse? = null

    /**
     * Appended to and never cleared, so each analytics event carries the whole path so far, e.g.
     * the entry step, then the forced or normal mark, then the button outcome.
     */
    private val logBuilder = StringBuilder("updateActivity -> ")

    private val viewModel by lazy {
        getViewModel(BaseViewModel::class.java)
    }

    /**
     * 统一拦截返回键行为。
     *
     * 普通升级允许直接关闭；强制升级时需在提示后的 2.5 秒内再次点击返回键才会退出应用。
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        // With no content, finish is called but the method goes on: the forced check below is
        // false for null, so the non-forced branch also logs and calls finish.
        override fun handleOnBackPressed() {
            if (updateContent == null) {
                finish()
            }
            // 非强制升级时，点击物理返回按钮即正常关闭弹窗
            if (updateContent?.foreceUpdate == true) {
                // 若返回按钮已被点击过且任务未完成，则退出应用
                if (countdownJob != null && !countdownJob?.isDisposed()!!) {
                    // 清空定时任务引用后退出应用
                    countdownJob = null
                    // A second press while the earlier timer is not yet disposed lands here; the
                    // reference is cleared before the process exits.
                    logBuilder.append("强升点击返回按钮 -> 杀进程。")
                    AnalyticsHelper.logEventWithKey("upgrade", "update_activity_status", logBuilder.toString())
                    AppUtils.exitApp()
                } else {
                    // A first press, or one after the timer is disposed, only shows the toast and
                    // starts a 2500 ms timer with an empty body; it serves only as the window for
                    // a second press.
                    ToastHelper.showToast(getString(R.string.press_again_to_exit))
                    // 若返回按钮没有被点击过，则提示后创建 2.5 秒的定时任务，期间再次点击返回则退出应用
                    countdownJob = RxTimerHelper.subscribeInterval(2500) {
                    }
                }
            } else {
                logBuilder.append("非强升点击返回按钮 -> 关闭页面。")
                AnalyticsHelper.logEventWithKey("upgrade", "update_activity_status", logBuilder.toString())
                finish()
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_upgrade

    /**
     * 初始化页面数据来源。
     *
     * 主界面能直接带入时优先使用 Intent 参数；缺失时再走远端升级接口。
     */
    override fun initData(bundle: Bundle?) {
        super.initData(bundle)

        // 系统返回键监听
        onBackPressedDispatcher.addCallback(this, backPressCallback)

        logBuilder.append("进入页面 -> ")

        // 第一步：尝试从 Intent 获取传递的更新内容
        updateContent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed getParcelableExtra overload exists only from API 33, so older versions use
            // the deprecated untyped call.
            intent?.getParcelableExtra("main_to_update", UpdateContentResponse::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra("main_to_update")
        }

        // Returning skips populateUi; the page is filled later from the request callback instead.
        if (updateContent == null) {
            logBuilder.append("updateModel is null。请求网络数据")
            AnalyticsHelper.logEventWithKey("upgrade", "update_activity_status", logBuilder.toString())

            requestUpdateInfo()
            return
        }

        populateUi()
    }

    /**
     * 请求接口获取最新升级信息，成功拿到升级内容后刷新页面。
     */
    private fun requestUpdateInfo() {
        // Stays visible until one of the callbacks hides it.
        loadingView.showLoadingView()

        viewModel.checkUpgrade(object : ResultCallback<UpdateResponse> {
            override fun onError(msg: String) {
                // The result can arrive after the activity is gone, so views are not touched then.
                if (this@UpgradeActivity.isActivityGone()) {
                    return
                }
                loadingView.hideLoadingView()

                logBuilder.append("updateModel 接口请求失败")
                AnalyticsHelper.logEventWithKey("upgrade", "update_activity_status", logBuilder.toString())
            }

            override fun onSuccess(data: UpdateResponse) {
                if (this@UpgradeActivity.isActivityGone()) {
                    return
                }
                loadingView.hideLoadingView()

                logBuilder.append("updateModel 接口请求成功")
                // If the response has no data, the loading view hides and the success text is
                // appended but not sent, and the views keep their layout values.
                if (data.data != null) {
                    logBuilder.append("获取到升级内容，显示升级UI")
                    AnalyticsHelper.logEventWithKey("upgrade", "update_activity_status", logBuilder.toString())

                    updateContent = data.data

                    populateUi()
                }
            }
        })
    }

    override fun initViews() {
        super.initViews()

        titleView = findViewById(R.id.tv_update_title)
        contentView = findViewById(R.id.tv_update_content)
        updateButton = findViewById(R.id.tv_update)
        cancelButton = findViewById(R.id.tv_update_cancel)

        loadingView = findViewById(R.id.update_loading_view)
    }

    /**
     * 使用当前升级模型刷新页面。
     *
     * 无论内容来自本地参数还是远端返回，最终都走这里，
     * 这样强制/非强制两种按钮行为能保持同一套判定。
     */
    private fun populateUi() {
        // 标题
        titleView.text = updateContent?.title ?: "升级更新"
        // 升级按钮文案
        updateButton.text = updateContent?.btnTitle ?: "升级"
        contentView.movementMethod = ScrollingMovementMethod()
        // This later assignment replaces the scrolling method, so links in the HTML body can be
        // tapped.
        contentView.movementMethod = LinkMovementMethod.getInstance()

        // 显示正文内容
        if (!TextUtils.isEmpty(updateContent?.txt)) {
            // Html.fromHtml with flags exists from API 24; older versions use the one-argument
            // form.
            val spanned: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION")
                Html.fromHtml(updateContent?.txt, Html.FROM_HTML_MODE_COMPACT)
            } else {
                Html.fromHtml(updateContent?.txt)
            }
            contentView.text = spanned
        }

        // 是否强制升级，影响取消按钮的文案
        if (updateContent?.foreceUpdate == true) {
            // On a forced upgrade, cancel becomes an exit action to match its listener below.
            cancelButton.text = getString(R.string.exit_app)
            logBuilder.append("强升 -> ")
        } else {
            cancelButton.text = getString(R.string.cancel)
            logBuilder.append("普通升级 -> ")
        }

        // With a non-empty url the link opens, and only a normal upgrade also closes the screen,
        // so a forced upgrade keeps the prompt up after the user returns. With no content or an
        // empty url, the event is logged and the screen closes.
        updateButton.setOnClickListener { v: View? ->
            if (updateContent != null && !TextUtils.isEmpty(updateContent!!.url
)) {
                logBuilder.append("升级 -> 跳转 -> ")
                AppHelper.openUrl(updateContent!!.url
!!)

                if (!updateContent!!.foreceUpdate) {
                    logBuilder.append("非强升，关闭页面。")
                    AnalyticsHelper.logEventWithKey("upgrade", "update_activity_status", logBuilder.toString())
                    finish()
                }
            } else {
                logBuilder.append("升级 -> updateModel is null or url is null。")
                AnalyticsHelper.logEventWithKey("upgrade", "update_activity_status", logBuilder.toString())
                finish()
            }
        }

        // Only forced content exits the app; null or normal content just finishes this screen.
        cancelButton.setOnClickListener { v: View? ->
            if (updateContent != null && updateContent!!.foreceUpdate) {
                logBuilder.append("取消 -> 强升，杀进程。")
                AnalyticsHelper.logEventWithKey("upgrade", "update_activity_status", logBuilder.toString())
                AppUtils.exitApp()
            } else {
                logBuilder.append("取消 -> 非强升，关闭页面。")
                AnalyticsHelper.logEventWithKey("upgrade", "update_activity_status", logBuilder.toString())
                finish()
            }
        }
    }
}
