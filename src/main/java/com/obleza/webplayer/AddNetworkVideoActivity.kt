/*
 * Form screen that either saves a web-player playlist entry or queues a new download, depending on
 * the boolean "action" extra. initViews binds the widgets. initData reads the mode and shows the
 * cover field only in download mode. onSaveClick checks the name and URL before it branches. In
 * download mode, WBDownloadUtils.checkTaskStatus reports whether the URL can still be downloaded.
 * onDownloadResult then either starts a DownloadEntity or, for an existing task, only opens
 * DownloadDetailActivity.
 */
package com.obleza.webplayer

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import app.tools.ToastHelper

import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.WebPlayListEntity

class AddNetworkVideoActivity : BaseActivity() {

    /**
     * Stays false unless the launching intent sets "action" to true; a missing extra or a null
     * intent keeps playlist mode.
     */
    var addMode: Boolean = false;

    lateinit var tvTitle: TextView
    lateinit var btnBack: ImageView
    lateinit var btnSave: TextView
    lateinit var etNetName: EditText
    lateinit var etNetUrl: EditText
    lateinit var etNetCoverUrl: EditText

    override fun getLayoutId(): Int {
        return ResourceIds.LayoutResIds.activity_add_network_video
    }

    /**
     * Uses tvTitle and etNetCoverUrl, so initViews must have bound them first, or the lateinit
     * access throws.
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        addMode = intent?.getBooleanExtra("action", false) ?: false;
        if (addMode) {
            tvTitle.text = "添加下载视频"
            etNetCoverUrl.visibility = View.VISIBLE
        }
    }

    override fun initListeners() {
        super.initListeners()
        btnBack.setOnClickListener { view ->
            onBackClick(view)
        }
        btnSave.setOnClickListener { view ->
            onSaveClick(view)
        }
    }

    override fun initViews() {
        super.initViews()
        tvTitle = findViewById<TextView>(ResourceIds.IdIds.tv_title)
        btnBack = findViewById<ImageView>(ResourceIds.IdIds.btn_back)
        btnSave = findViewById<TextView>(ResourceIds.IdIds.btn_save)
        etNetName = findViewById<EditText>(ResourceIds.IdIds.et_net_name)
        etNetUrl = findViewById<EditText>(ResourceIds.IdIds.et_net_url)
        etNetCoverUrl = findViewById<EditText>(ResourceIds.IdIds.et_net_cover_url)
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onSaveClick(view: View) {
        val videoName = etNetName.text.toString()
        if (TextUtils.isEmpty(videoName)) {
            ToastHelper.showToast("请输入视频名称！")
            return
        }

        val videoUrl = etNetUrl.text.toString()
        if (TextUtils.isEmpty(videoUrl)) {
            ToastHelper.showToast("请输入视频地址！")
            return
        }
        if (addMode) {
            // The cover field is optional; an empty field is passed on as an empty string.
            val videoCover = etNetCoverUrl.text.toString()
            WBDownloadUtils.checkTaskStatus(videoUrl) { isCanDownload, remark ->
                onDownloadResult(
                    videoUrl,
                    videoName,
                    videoCover,
                    isCanDownload,
                    remark,
                )
            }
        } else {
            // Playlist mode writes straight to the Room DAO. No check for a duplicate URL is made
            // here.
            val entity = WebPlayListEntity()
            entity.setVideoName(videoName)
            entity.setUrl(videoUrl)
            entity.setType(2)
            entity.setPlayTime(System.currentTimeMillis());
            WebPlayerRoomUtils.getInstance().webPlayListDao.insert(entity);
        }
        // Reached in both branches. In download mode it runs right after checkTaskStatus is
        // called, and onDownloadResult calls finish again when the callback fires.
        finish()
    }

    private fun onDownloadResult(
        videoUrl: String, videoName: String, videoCover: String,
        isCanDownload: Boolean, remark: String?
    ) {
        // False means the URL is already a task, so nothing is queued and the user is sent to the
        // details screen instead.
        if (!isCanDownload) {
            ToastHelper.showToast("当前任务已经下载！")
            val intent = Intent(this, DownloadDetailActivity::class.java)
            intent.putExtra("action", true)
            startActivity(intent)
            finish()
            return
        }
        // A new task starts with status 0 and retryNum 0. Its episode name is a copy of the name.
        val entity: DownloadEntity = DownloadEntity(videoUrl, videoName)
        entity.coverUrl = videoCover;
        entity.category = 101;
        entity.status = 0;
        entity.retryNum = 0;
        entity.episodeName = videoName;
        WBDownloadUtils.startDownload(entity);
        // Both outcomes open DownloadDetailActivity with "action" set to true.
        val intent = Intent(this, DownloadDetailActivity::class.java)
        intent.putExtra("action", true)
        startActivity(intent)
        finish()
    }
}
