/*
 * Decides whether a server notice should be shown and displays it in a fixed-width dialog with an
 * optional "don't show again" checkbox and an optional button countdown. show filters the response
 * and caches the notice in the database by version. Before creating the dialog, it checks the
 * version stored under isNoMoreDisplay. onCreate fills the views from the cached entity and hands
 * it to setupButtons, which either starts a countdown that keeps the dialog non-cancelable or
 * enables the button at once. The checkbox writes the version, or 0, to that same preference,
 * which is how a later show call skips the notice.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.blankj.utilcode.util.SPUtils
import com.obleza.webplayer.R
import com.obleza.webplayer.db.WebPlayerRoomUtils
import com.obleza.webplayer.db.entity.NoticeDetailEntity
import com.obleza.webplayer.network.response.NoticeResponse
import app.db.dao.NoticeDetailDao
import app.tools.AppConstants
import app.tools.AppHelper
import task.DelayedTask
import app.tools.RxTimerHelper
import listener.NoDoubleClickListener

/**
 * 显示公告
 */
class NoticeDialog(context: Context, private val notice: NoticeDetailEntity?) :
    Dialog(context, R.style.dialogTheme) {
    private lateinit var title: TextView
    private lateinit var tvContent: TextView
    private lateinit var tvNoticeCbTip: TextView
    private lateinit var btnAlwaysShow: TextView
    private lateinit var cbNotice: AppCompatCheckBox
    private var disposable: DelayedTask? = null

    companion object {
        /**
         * 有可显示的公告且未被设为不再显示时，显示公告
         */
        fun show(context: Context, response: NoticeResponse?): Boolean {

            // Nothing is shown when the switch is off, there is no notice, or both its text and
            // title are empty.
            if (response == null || !response.noticeSwitch) return false
            if (response.notice == null) return false
            if (TextUtils.isEmpty(response.notice?.txt) && TextUtils.isEmpty(response.notice?.title)) {
                return false
            }

            val version = response.version

            val dao: NoticeDetailDao =
                WebPlayerRoomUtils.getInstance().noticeDetailDao
            // Only one notice row is kept. A version with no cached row clears the table and
            // stores the response's notice tagged with that version. A cached version reuses the
            // stored row, so the dialog shows the cached copy rather than the newly received one.
            var cacheNotice = dao.getNoticeByVersion(version)
            if (cacheNotice == null) {
                dao.deleteAll()
                cacheNotice = response.notice
                cacheNotice?.version = version
                dao.insert(cacheNotice)
            }
            // A stored value equal to this version means the checkbox was ticked for this notice.
            // A different version is shown again: with version 3 ticked, a new version 4 is
            // displayed.
            if (SPUtils.getInstance().getLong(AppConstants.isNoMoreDisplay) == version) {
                return false
            }
            NoticeDialog(context, cacheNotice).show()
            return true
        }
    }

    /**
     * True while the countdown runs; the button ignores clicks until onCountdownTick clears it.
     */
    private var isWaitDelay = false

    private inner class NoticeClickListener(private val entity: NoticeDetailEntity) :
        NoDoubleClickListener {
        override fun onNoDoubleClick(v: View?) {
            super.onNoDoubleClick(v)
            // After the wait, a click opens the notice url when one is set, and the dialog is
            // dismissed either way.
            if (isWaitDelay) return
            if (TextUtils.isEmpty(entity.url)) {
                dismiss()
                return
            }
            AppHelper.openUrl(entity.url!!)
            dismiss()
        }
    }

    /**
     * Storing the version makes show return false for this version, and storing 0 undoes that when
     * the box is unticked.
     */
    private fun onNoticeCheckChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            SPUtils.getInstance().put(AppConstants.isNoMoreDisplay, notice!!.version)
        } else {
            SPUtils.getInstance().put(AppConstants.isNoMoreDisplay, 0L)
        }
    }

    /**
     * With waitingTime = 5, the label counts down from 5 as l rises. Once l reaches 5, the plain
     * title returns, the button gets its enabled look, and back or an outside touch may close the
     * dialog.
     */
    private fun onCountdownTick(entity: NoticeDetailEntity, l: Long) {
        btnAlwaysShow.text = String.format("%s(%ds)", entity.btnTitle, entity.waitingTime - l)
        if (l >= entity.waitingTime) {
            isWaitDelay = false
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            btnAlwaysShow.text = entity.btnTitle
            btnAlwaysShow.setTextColor(AppHelper.getColor(R.color.colorEnabled))
            btnAlwaysShow.setBackgroundResource(R.drawable.backgroundEnabled)
        }
    }

    private fun setupButtons(entity: NoticeDetailEntity) {
        // A neverNotify of 0 hides both the checkbox and its tip, so that notice cannot be
        // suppressed.
        val visibility = if (entity.neverNotify == 0) View.GONE else View.VISIBLE
        cbNotice.visibility = visibility
        tvNoticeCbTip.visibility = visibility
        if (entity.waitingTime > 0) {
            isWaitDelay = true
            btnAlwaysShow.setBackgroundResource(R.drawable.backgroundCountdown)
            btnAlwaysShow.setTextColor(AppHelper.getColor(R.color.colorDisabled))
            btnAlwaysShow.text = String.format("%s(%ds)", entity.btnTitle, entity.waitingTime)
            disposable = RxTimerHelper.subscribePeriodic(
                0,
                entity.waitingTime + 1L,
                0,
                1000
            ) { l -> onCountdownTick(entity, l) }
        } else {
            // Without a wait, the dialog becomes cancelable at once and the button is enabled
            // immediately.
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            btnAlwaysShow.setTextColor(AppHelper.getColor(R.color.colorEnabled))
            btnAlwaysShow.setBackgroundResource(R.drawable.backgroundEnabled)
        }
        btnAlwaysShow.setOnClickListener(NoticeClickListener(entity))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (window?.decorView)?.setPadding(0, 0, 0, 0)
        val layoutParams = window?.attributes
        val dialogWidth =
            context.resources.getDimensionPixelSize(R.dimen.dialogWidth)
        //设置宽度
        layoutParams?.width = dialogWidth
        layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = layoutParams
        // With no notice, the dialog closes before any layout is set, so none of the lateinit
        // views are touched.
        if (notice == null) {
            dismiss()
            return
        }
        setContentView(R.layout.noticeLayout)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        btnAlwaysShow = findViewById(R.id.noticeAlwaysShow)
        title = findViewById(R.id.noticeTitle)
        tvContent = findViewById(R.id.noticeContent)
        tvNoticeCbTip = findViewById(R.id.noticeCbTip)
        cbNotice = findViewById(R.id.noticeCheckbox)
        cbNotice.setOnCheckedChangeListener { buttonView, isChecked ->
            onNoticeCheckChanged(buttonView, isChecked)
        }
        // A missing title or button text falls back to string resources; setupButtons later
        // overwrites the button text with btnTitle when a countdown runs.
        title.text =
            notice.title ?: context.getString(R.string.noticeDefaultTitle)
        btnAlwaysShow.text =
            notice.btnTitle ?: context.getString(R.string.noticeDefaultButton)
        //添加tv可滑动
        tvContent.movementMethod = ScrollingMovementMethod.getInstance()
        //content中的链接是可点击的
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        if (!TextUtils.isEmpty(notice.txt)) {
            // Notice text is parsed as HTML, using compact mode from Android N onward and the
            // one-argument call before it. Empty text leaves the layout's own content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) tvContent.text = Html.fromHtml(
                notice.txt,
                Html.FROM_HTML_MODE_COMPACT
            ) else tvContent.text = Html.fromHtml(notice.txt)
        }
        setupButtons(notice)
    }

}
