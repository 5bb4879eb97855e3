/*
 * Runs the app's settings screen. It loads stored preferences and download settings into views in
 * init, and bindEvent attaches listeners that write changes back to WBDownloadUtils, SPUtils or
 * EventBus. The version label comes from BaseApplication.isDownloaderReady, then from the cached
 * latest version, and only when neither settles it from a network check in doHttpUpdate.
 * doHttpUpdate is throttled by a Disposable handle. The fragment registers on EventBus in init and
 * unregisters in onDestroy, and while registered it receives DecodeEvent to refresh the decoder
 * label. The lateinit views must be assigned by initView before init or bindEvent reads them, or
 * Kotlin throws UninitializedPropertyAccessException.
 */
package com.obleza.webplayer.fragment

import io.reactivex.disposables.Disposable
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SPUtils
import com.obleza.download.WBDownloadUtils
import com.obleza.webplayer.R
import com.obleza.webplayer.UpgradeActivity
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.event.AppThemeEvent
import com.obleza.webplayer.event.DecodeEvent
import com.obleza.webplayer.network.response.UpdateContentResponse
import com.obleza.webplayer.network.response.UpdateResponse
import com.obleza.webplayer.widget.WBRadioGroupView
import java.io.File
import network.ResultCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import settings.PlayerSettings
import app.tools.AnalyticsHelper
import app.tools.AppConstants
import app.tools.RxTimerHelper
import app.tools.StoreUtils
import app.tools.ToastHelper
import viewmodel.SettingViewModel

class SettingFragment : BaseFragment() {

    private lateinit var layoutClean: View
    private lateinit var layoutUpdate: View
    private lateinit var layoutStore: View
    private lateinit var layoutPlayerSetting: View

    private lateinit var tvSettingClean: TextView
    private lateinit var tvUpdateContent: TextView
    private lateinit var tvDownloadPath: TextView
    private lateinit var tvPlayerDecoder: TextView

    private lateinit var cbDownload: SwitchCompat
    private lateinit var wbRadioGroupView: WBRadioGroupView//选择视频下载器
    private lateinit var wbStyleGroupView: WBRadioGroupView//选择主题样式
    private lateinit var layoutClearDownload: View//清空下载任务
    /**
     * Obtained on first use only, such as the first clear-download click or the first update
     * check, so it is not created while the screen opens.
     */
    private val viewModel: SettingViewModel by lazy { getViewModel(SettingViewModel::class.java) }
    /**
     * The version code is compared with cached or server versionNumber values, and the version
     * name appears only in the update label text.
     */
    private val currentAppVersion by lazy { AppUtils.getAppVersionCode() }
    private val currentAppVersionName by lazy { AppUtils.getAppVersionName() }

    override fun layoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun initView(view: View) {
        super.initView(view)
        layoutClean = view.findViewById<View>(R.id.layout_clean_local_file_Ids)
        layoutUpdate = view.findViewById<View>(R.id.layout_upgrade_Ids)
        tvUpdateContent = view.findViewById<TextView>(R.id.tv_update_content_Ids)

        tvSettingClean = view.findViewById<TextView>(R.id.tv_setting_clean_Ids)
        cbDownload = view.findViewById<SwitchCompat>(R.id.switch_download_mode_Ids)
        layoutStore = view.findViewById<View>(R.id.layout_store_Ids)
        tvDownloadPath = view.findViewById<TextView>(R.id.tv_setting_download_path_Ids)
        layoutPlayerSetting = view.findViewById<View>(R.id.layout_player_decoder_Ids)
        tvPlayerDecoder = view.findViewById<TextView>(R.id.tv_player_decoder_hard_Ids)
        layoutClearDownload=view.findViewById<View>(R.id.layout_clear_download_Ids)
        wbRadioGroupView = view.findViewById<WBRadioGroupView>(R.id.ll_download_type_Ids)//选择视频下载器
        wbStyleGroupView = view.findViewById<WBRadioGroupView>(R.id.ll_app_theme_Ids)//选择主题样式
    }

    override fun init(savedInstanceState: Bundle?) {
        //事件
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        tvSettingClean.setText(getLocalCacheFileSize())
        // The switch is inverted relative to the stored flag: checked means downloads are allowed
        // off Wi-Fi, and the listener in bindEvent applies the same inversion.
        cbDownload.setChecked(!WBDownloadUtils.isWifiOnly)
        //视频解码回显
        tvPlayerDecoder.setText(if (PlayerSettings.getInstance().isHardDecoderEnabled()) "硬解" else "软解")
        //下载回显
        tvDownloadPath.setText(if (WBDownloadUtils.isAutoResume) { getString(R.string.download_path_custom)  } else  getString(R.string.download_path_default))

        //下载器配置回显
        val downloadTypeData = arrayListOf("默认下载器", "腾讯下载器", "Google下载器")
        // taskCount serves as the selected option index, and DownloadTypeListener passes the
        // chosen index straight to setMaxTasks, so index and task count are the same number.
        wbRadioGroupView.setOptions(WBDownloadUtils.taskCount, downloadTypeData)
        //主题配置回显
        val styleTypeData = arrayListOf("跟随系统", "亮色主题", "深色主题")
        // Defaults to 0 when no theme was ever saved, and the value is kept in appTheme for the
        // theme listener.
        appTheme = SPUtils.getInstance().getInt(AppConstants.appTheme, 0)
        wbStyleGroupView.setOptions(appTheme, styleTypeData)

        // When this flag is set, the cached version and the network check are both skipped and the
        // label shows the latest-version style.
        if (BaseApplication.isDownloaderReady) {
            setLatestVersionStyle()
            return
        }

        //升级配置回显
        val newVersion = SPUtils.getInstance().getInt(AppConstants.latestNetAppVersion)
        if (newVersion <= -1) {
            setNeedUpdateStyle()
            // Posted: its loading dialog (showNow) can't be added while the page itself is being added.
            tvUpdateContent.post { if (!isFragmentNotActive()) doHttpUpdate() }
        } else {
            if ((newVersion > currentAppVersion)) {
                setNeedUpdateStyle()
            } else {//已经是最新版
                setLatestVersionStyle()
            }
        }
    }

    override fun bindEvent() {
        super.bindEvent()
        // Unchecking sets Wi-Fi-only to true.
        cbDownload.setOnCheckedChangeListener { button, isChecked ->
            WBDownloadUtils.setWifiOnly(!isChecked)
        }
        //清除离线下载文件
        layoutClearDownload.setOnClickListener {
            // The boolean says whether unfinished tasks exist. Both branches run the same cleanup
            // and differ only in warning text and confirm label.
            viewModel.hasDownloadingTasks(complete = {

                val baseActivity = requireActivity() as BaseActivity
                if(it){
                    baseActivity.showErrorDialog("您尚有未完成的下载，清空会导致这些任务一起被删除，请问是否要继续执行？", getString(R.string.dialog_continue), {
                        baseActivity.showLoadingDialog()
                        // The loading dialog stays up until cleanupAsync calls back, and the toast
                        // is shown then.
                        WBDownloadUtils.cleanupAsync {
                            baseActivity.dismissLoadingDialog()
                            ToastHelper.showToast("清除完成！")
                        }
                    }, getString(R.string.dialog_cancel), {})
                }else{
                    baseActivity.showErrorDialog("您确定要删除所有下载任务吗？", getString(R.string.dialog_confirm), {
                        baseActivity.showLoadingDialog()
                        WBDownloadUtils.cleanupAsync {
                            baseActivity.dismissLoadingDialog()
                            ToastHelper.showToast("清除完成！")
                        }
                    }, getString(R.string.dialog_cancel), {})
                }
            })

        }
        //设置本地存储的下载路径
        layoutStore.setOnClickListener {
            // addToBackStack lets Back return to this settings screen after StorePathFragment
            // replaces it.
            requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null)
                .setCustomAnimations(R.anim.fragment_enter,R.anim.fragment_exit, R.anim.fragment_pop_enter,R.anim.fragment_exit )
                .replace(R.id.fragment_container, StorePathFragment()).commit()
        }
        //清除缓存文件
        layoutClean.setOnClickListener {
            (requireActivity() as BaseActivity).showErrorDialog("您确定要清空本地的缓存文件吗？", getString(R.string.dialog_confirm), {
                // The label is set before the asynchronous clear runs and is not recomputed
                // afterwards.
                tvSettingClean.setText("0M")
                StoreUtils.clearAllAsync()
            }, getString(R.string.dialog_cancel), {})
        }
        //升级
        layoutUpdate.setOnClickListener { if (BaseApplication.isDownloaderReady) {
                setLatestVersionStyle()
                ToastHelper.showToast(getString(R.string.already_latest_version))
            }else{
                doHttpUpdate()
            } }
        //播放器的配置
        layoutPlayerSetting.setOnClickListener {
            requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null)
                .setCustomAnimations(R.anim.fragment_enter,R.anim.fragment_exit, R.anim.fragment_pop_enter,R.anim.fragment_exit )
                .replace(R.id.fragment_container, DecodeSettingFragment())
                .commit()
        }
        wbRadioGroupView.setOnCheckedChangeListener(DownloadTypeListener())
        wbStyleGroupView.setOnCheckedChangeListener(object : WBRadioGroupView.OnCheckedChangeListener {
            override fun onChecked(theme: Int) {
                // The index is saved first, so the next init restores the same selection.
                appTheme = theme
                SPUtils.getInstance().put(AppConstants.appTheme, appTheme)
                EventBus.getDefault().post(
                    AppThemeEvent(
                        when (appTheme) {
                        // Maps the index to the event value. Choosing 0 ("follow system") posts
                        // -1, choosing 1 or 2 posts the same number, and any other index posts 2.
                        0 -> -1
                        1 -> 1
                        2 -> 2
                        else -> 2
                        }

                    )
                )
            }
        })
    }

    /**
     * Shows a loading dialog, asks the view model for upgrade info, then either marks the app as
     * latest or opens an upgrade dialog or page.
     */
    private fun doHttpUpdate() {
        // Throttle: while the handle from the previous call exists and its isDisposed() returns false, a
        // second request is refused with a toast and no network call is made.
        updateHttpRequestDisposable?.apply {
            if (!isDisposed()) {
                ToastHelper.showToast("请求过于频繁！")
                return
            }
        }
        // The tick body is empty, so the returned handle serves only as the throttle checked
        // above.
        updateHttpRequestDisposable = RxTimerHelper.subscribeInterval(3000) {

        }
        (requireActivity() as BaseActivity).showLoadingDialog()
        viewModel.checkUpgrade(object : ResultCallback<UpdateResponse> {
            override fun onError(errorInfo: String) {
                // The callback may arrive after the fragment has left its activity. Returning
                // early keeps requireActivity from throwing IllegalStateException.
                if (isFragmentNotActive()) {
                    return
                }
                (requireActivity() as BaseActivity).dismissLoadingDialog()
                setLatestVersionStyle()
                ToastHelper.showToast(getString(R.string.already_latest_version))
            }

            override fun onSuccess(response: UpdateResponse) {
                if (isFragmentNotActive()) {
                    return
                }
                (requireActivity() as BaseActivity).dismissLoadingDialog()
                // The response data is stored in updateModel before the null check, so a null
                // response stores null.
                updateModel = response.data
                if(response.data == null){
                    ToastHelper.showToast(getString(R.string.already_latest_version))
                    setLatestVersionStyle()
                    return
                }
                // A null versionNumber becomes -1, which never exceeds the current code. For
                // example, 15 against 12 leads to the upgrade prompt.
                if ((response.data?.versionNumber ?: -1) > currentAppVersion) {
                    setNeedUpdateStyle()
                    // Type 0 shows the host activity's upgrade dialog. Any other type, including
                    // null, opens UpgradeActivity with the data under the "main_to_update" extra.
                    val type = if (response.data?.type == 0) "弹窗" else "页面"
                    AnalyticsHelper.logEventWithKey("upgrade", "show_dialog", "${javaClass.simpleName} -> $type")
                    if(response.data?.type == 0){
                        (requireActivity() as BaseActivity).showUpgradeDialog(response.data)
                    }else{
                        val intent = Intent(requireContext(), UpgradeActivity::class.java)
                        intent.putExtra("main_to_update", response.data)
                        startActivity(intent)
                    }
                }else {//已经是最新版
                    setLatestVersionStyle()
                    ToastHelper.showToast(getString(R.string.already_latest_version))
                }
            }
        })
    }

    /**
     * Makes the storage row visible and refreshes the path label with the same isAutoResume choice
     * that init uses.
     */
    fun initDownloadPath(){
        layoutStore.setVisibility(View.VISIBLE)
        if (WBDownloadUtils.isAutoResume) {
            tvDownloadPath.setText(getString(R.string.download_path_custom))
        } else {
            tvDownloadPath.setText(getString(R.string.download_path_default))
        }
    }

    /**
     * Adds the byte lengths of three folders under the external cache directory, "json",
     * "imageCache" and "videoLocalCache".
     */
    private fun getLocalCacheFileSize(): String {
        val rootFile = File(BaseApplication.getContext().externalCacheDir, "json")
        val imageCacheFile = File(BaseApplication.getContext().externalCacheDir, "imageCache")
        val videoCacheFile = File(BaseApplication.getContext().externalCacheDir, "videoLocalCache")
        val rootSize = FileUtils.getLength(rootFile.absolutePath)
        val imageSize = FileUtils.getLength(imageCacheFile.absolutePath)
        val videoSize = FileUtils.getLength(videoCacheFile.absolutePath)
        val totalSize = rootSize + imageSize + videoSize
        // A total of zero or below returns the fixed text. Otherwise the size is formatted with
        // zero decimals in a unit that fits the value.
        if (totalSize <= 0) return "0MB"
        return ConvertUtils.byte2FitMemorySize(totalSize, 0)
    }

    /**
     * A nested class, so it holds no reference to the fragment. Its parameter is the selected
     * download option index, not a theme.
     */
    class DownloadTypeListener : WBRadioGroupView.OnCheckedChangeListener {
        override fun onChecked(theme: Int) {
            WBDownloadUtils.setMaxTasks(theme)

        }
    }

    /**
     * The update-available text and the latest text differ only in their prefix and background
     * drawable, and both end with the current version name.
     */
    private fun setNeedUpdateStyle() {
        tvUpdateContent.setText("有最新，当前版本:$currentAppVersionName")
        tvUpdateContent.setBackgroundResource(R.drawable.bg_update_new)
    }

    private fun setLatestVersionStyle() {
        tvUpdateContent.setText("无更新，当前版本:$currentAppVersionName")
        tvUpdateContent.setBackgroundResource(R.drawable.bg_update_latest)
    }

    /**
     * MAIN mode delivers the event on the main thread, so the TextView can be set directly. Events
     * arrive only between registration in init and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangePlayerDecoder(event: DecodeEvent) {
        tvPlayerDecoder.setText(if (event.isPlayerDecoderHard) "硬解" else "软解")
    }

    /**
     * Holds the selected theme index, 0 to 2, loaded in init and updated by the theme listener.
     */
    private var appTheme: Int = 0
    private var updateModel: UpdateContentResponse? = null
    /**
     * Null until the first doHttpUpdate. After that it holds the latest interval handle, which
     * gates the next request.
     */
    private var updateHttpRequestDisposable: Disposable? = null


    override fun onDestroy() {
        super.onDestroy()
        // The same isRegistered guard as in init makes unregistering conditional on an actual
        // registration.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
