/*
 * Lets the user choose between phone storage and an SD card as the download location, and shows
 * the total and free space of each. initView finds the views, hides the SD row when there is no
 * external cache, and marks the current choice from WBDownloadUtils.isAutoResume, which this code
 * treats as true for the SD card. init then fills in the capacity text. Clicks pass through
 * NoDoubleClickHelper to onNoDoubleClick, which ignores the row already chosen and calls
 * switchDownloadPath. Each switch ends in onPathChoose, which stores the flag, redraws the check
 * marks and posts DownloadPathEvent.
 */
package com.obleza.webplayer.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.AppUtils
import com.obleza.download.WBDownloadUtils
import com.obleza.webplayer.DownloadDetailActivity
import com.obleza.webplayer.R
import com.obleza.webplayer.base.BaseActivity
import com.obleza.webplayer.base.BaseFragment
import com.obleza.webplayer.event.DownloadPathEvent
import click.NoDoubleClickHelper
import listener.NoDoubleClickListener

import app.tools.StoreUtils
import org.greenrobot.eventbus.EventBus

/**
 * 存储路径切换
 *
 */
class StorePathFragment : BaseFragment(), NoDoubleClickListener {

    /**
     * True when phone storage is marked. Only setStorePathUI sets it; it is read to skip taps on
     * the row already chosen and to decide whether init must fall back to phone storage.
     */
    private var isSelectedInner = false

    private lateinit var layoutPhone: View

    private lateinit var layoutSdCard: View

    private lateinit var tvPhonePath: TextView

    private lateinit var tvSdCardPath: TextView

    private lateinit var ivPhoneSelect: ImageView

    private lateinit var ivSdCardSelect: ImageView

    /**
     * Both rows share this fragment as their listener, so onClick receives either view. The views
     * must already be assigned by initView.
     */
    override fun bindEvent() {
        super.bindEvent()
        layoutPhone.setOnClickListener(this)
        layoutSdCard.setOnClickListener(this)
    }

    override fun init(savedInstanceState: Bundle?) {

        val totalPhone = StoreUtils.getDataTotalSize()
        val phoneTotalSize = StoreUtils.formatSize(totalPhone)
        val freePhone = StoreUtils.getDataFreeSize()
        val phoneFreeSize = StoreUtils.formatSize(freePhone)

        tvPhonePath.text = String.format("总容量%s，可用空间%s", phoneTotalSize, phoneFreeSize)

        // Phone capacity is always filled in. The SD card text is set only when external cache
        // exists and the secondary path is non-empty. An empty path hides the SD row, moves a
        // saved SD card choice to phone storage, and returns.
        val hasExternalStorage = StoreUtils.hasExternalCache()
        if (hasExternalStorage) {
            val sdcardPath = StoreUtils.getSecondaryStoragePath()
            if (TextUtils.isEmpty(sdcardPath)) {
                layoutSdCard.visibility = View.GONE
                if (!isSelectedInner) {
                    onPathChoose(false)
                }
                return
            }
            // The total comes from the secondary storage path, while the free space comes from
            // getExternalFreeSize, a separate query.
            val sizeTotal = StoreUtils.getSecondaryStorageTotal()
            val totalSize = StoreUtils.formatSize(sizeTotal)
            val size = StoreUtils.getExternalFreeSize()
            val freeSize = StoreUtils.formatSize(size)
            tvSdCardPath.text = String.format("总容量%s，可用空间%s", totalSize, freeSize)
        }

    }

    override fun initView(rootView: View) {
        super.initView(rootView)

        layoutPhone = rootView.findViewById(R.id.layout_phone)
        layoutSdCard = rootView.findViewById(R.id.layout_sdcard)
        tvPhonePath = rootView.findViewById(R.id.tv_phone_storage)
        tvSdCardPath = rootView.findViewById(R.id.tv_sdcard_storage)
        ivPhoneSelect = rootView.findViewById(R.id.iv_phone_path_checked)
        ivSdCardSelect = rootView.findViewById(R.id.iv_sdcard_path_checked)

        // Without external cache, phone storage is forced: false is stored and DownloadPathEvent
        // is posted even when that was already the stored choice.
        val hasExternalStorage = StoreUtils.hasExternalCache()
        if (!hasExternalStorage) {
            layoutSdCard.visibility = View.GONE
            // 无本地sd,相当于使用内部存储
            setStorePathUI(true)
            WBDownloadUtils.setAutoResume(false)
            EventBus.getDefault().post(DownloadPathEvent())
        } else {
            layoutSdCard.visibility = View.VISIBLE
            // The stored flag means SD card when true, so it is negated to get the phone
            // selection.
            val isInnerStorage = !WBDownloadUtils.isAutoResume

            setStorePathUI(isInnerStorage)
        }

    }

    /**
     * 存储路径切换
     *
     * @param isDownloadSdCard 是否使用SD卡存储
     */
    private fun onPathChoose(isDownloadSdCard: Boolean) {
        // The choice is stored before the event is posted, so subscribers to DownloadPathEvent
        // read the new value.
        WBDownloadUtils.setAutoResume(isDownloadSdCard)
        setStorePathUI(!isDownloadSdCard)
        // 切换存储盘通知本地视频更新
        EventBus.getDefault().post(DownloadPathEvent())
    }

    /**
     * @param isDownloadInner 是否使用内置存储
     */
    private fun setStorePathUI(isDownloadInner: Boolean) {
        // Only the check-mark images change; row visibility stays as initView or init left it.
        isSelectedInner = isDownloadInner
        if (isDownloadInner) {
            ivPhoneSelect.setBackgroundResource(R.drawable.ic_path_selected)
            ivSdCardSelect.setBackgroundResource(R.drawable.ic_path_unselected)
        } else {
            ivPhoneSelect.setBackgroundResource(R.drawable.ic_path_unselected)
            ivSdCardSelect.setBackgroundResource(R.drawable.ic_path_selected)
        }
    }

    override fun layoutView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_store_path, container, false)
    }

    override fun onClick(v: View?) {

        NoDoubleClickHelper.onClick(this, v)
    }

    override fun onNoDoubleClick(v: View?) {
        NoDoubleClickHelper.onNoDoubleClick(this, v)
        // Example: with phone marked (isSelectedInner true), a tap on the phone row returns at
        // once, while a tap on the SD row calls switchDownloadPath(true).
        if (v == layoutPhone) {
            if (isSelectedInner) {
                return
            }
            switchDownloadPath(false)
        } else if (v == layoutSdCard) {
            if (!isSelectedInner) {
                return
            }
            switchDownloadPath(true)
        }
    }

    private fun switchDownloadPath(isDownloadSdCard: Boolean) {
        // taskCount is the chosen downloader (SettingFragment's radio index), not a count: the
        // default downloader (0) switches at once with no prompt; the others check tasks and ask
        // for a restart.
        if (WBDownloadUtils.taskCount == 0) {
            onPathChoose(isDownloadSdCard)
            return
        }
        // The cast gives access to the dialog helpers and throws if the host activity is not a
        // BaseActivity.
        val base = requireActivity() as BaseActivity
        val taskList = WBDownloadUtils.queryTasksByFilter(null, null)
        // A null list counts as no tasks. With any task present the path stays unchanged, and the
        // dialog button opens DownloadDetailActivity so the user can delete the tasks.
        if (taskList?.isNotEmpty() == true) {
            base.showErrorDialog(
                "切换存储路径需要先删除“已下载”和“下载中”中所有视频，才可切换！",
                "立即删除",
                {

                    base.dismissErrorDialog()
                    startActivity(Intent(requireContext(), DownloadDetailActivity::class.java))
                }
            )
        } else {
            onPathChoose(isDownloadSdCard)
            // The path is already switched and stored before this restart prompt appears 300 ms
            // later.
            layoutPhone.postDelayed({
                base.showErrorDialog(
                    "存储路径切换成功，需要重新启动app后，才可生效！",
                    "立即退出",
                    {

                        base.dismissErrorDialog()
                        AppUtils.exitApp()

                    }
                )
            }, 300)
        }
    }

}
