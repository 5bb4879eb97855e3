/*
 * Hosts the settings fragment from the layout and, on the main thread, refreshes its download-path
 * display each time a DownloadPathEvent arrives. initData must run before any event is handled,
 * because the handler reads the lateinit fragment field that initData sets.
 */
package com.obleza.webplayer

import android.os.Bundle
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.event.DownloadPathEvent
import com.obleza.webplayer.fragment.SettingFragment
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe
import app.tools.LogHelper

class SettingActivity : BaseActivity() {
    private lateinit var settingFragment:SettingFragment
    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // The cast throws ClassCastException if the view with this id is not a SettingFragment.
        settingFragment = supportFragmentManager.findFragmentById(
            R.id.setting_fragment
        ) as SettingFragment
    }

    /**
     * 当选择下载路径发生变化时重新显示下载路径
     * @param event event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun downloadPathEvent(event: DownloadPathEvent) {
        LogHelper.logError(event)
        // The fragment re-reads the path itself. The event payload is only logged.
        settingFragment.initDownloadPath()
    }
}
