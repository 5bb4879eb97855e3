/*
 * A prompt that cannot be cancelled, built from an UpdateContentResponse, with a static flag
 * telling callers whether an upgrade dialog is on screen. show sets the flag, and dismiss, cancel
 * and onStop clear it. onCreate binds the views, fills the title and button text with fallback
 * strings, renders the HTML release notes, and then calls applyUpdateMode. applyUpdateMode
 * switches between forced and optional upgrade behaviour and logs analytics events.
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
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.tools.AnalyticsHelper
import app.tools.AppHelper
import com.obleza.webplayer.ResourceIds
import com.obleza.webplayer.network.response.UpdateContentResponse
import listener.NoDoubleClickListener

class UpgradeDialog(context: Context, private val updateModel: UpdateContentResponse) : Dialog(context, ResourceIds.DimenIds.upgrade_dialog) {

    companion object {
        /**
         * This flag lives in the companion, so one flag is shared by all instances.
         */
        private var showing = false
        fun setShowing(show: Boolean) {
            showing = show
        }

        fun isDialogShowing(): Boolean {

            return showing
        }
    }

    private lateinit var alwaysShowButton: TextView
    private lateinit var rightButton: TextView
    private lateinit var titleView: TextView
    private lateinit var contentView: TextView

    private lateinit var updateProgress: ProgressBar
    private lateinit var percentView: TextView

    override fun cancel() {
        super.cancel()
        showing = false
    }

    override fun dismiss() {
        super.dismiss()
        showing = false
    }

    /**
     * A forced upgrade hides the cancel button, so the main button is the only way to act; the
     * progress views appear only when downloadApk is also set. An optional upgrade shows the
     * cancel button and hides the progress views.
     */
    fun applyUpdateMode() {

        var event: String
        if (updateModel.foreceUpdate) {
            rightButton.visibility = View.GONE

            if (updateModel.downloadApk) {
                updateProgress.visibility = View.VISIBLE
                percentView.visibility = View.VISIBLE
            }
            event = "强制升级"
        } else {
            rightButton.visibility = View.VISIBLE
            updateProgress.visibility = View.GONE
            percentView.visibility = View.GONE
            event = "普通升级"
        }
        AnalyticsHelper.logEventWithKey("upgrade", "update_force", event)
        // On the main button, an empty URL just closes the dialog. When downloadApk is false, the
        // URL is opened through AppHelper. The dialog then closes only for an optional upgrade, so
        // a forced one stays on screen.
        alwaysShowButton.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                if (TextUtils.isEmpty(updateModel.url)) {
                    this@UpgradeDialog.dismiss()
                    return
                }
                if (!updateModel.downloadApk) {

                    AnalyticsHelper.logEventWithKey(
                            "upgrade",
                            "update_user_action",
                            "升级"
                    )
                    AppHelper.openUrl(updateModel.url!!)
                }
                if (!updateModel.foreceUpdate) {
                    this@UpgradeDialog.dismiss()
                }
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.decorView?.apply { setPadding(0, 0, 0, 0) }
        val attr = window?.attributes
        // The width comes from a dimension resource and the height wraps the content.
        attr?.width = context.resources.getDimensionPixelSize(ResourceIds.DrawableIds.upgrade_dialog_width)
        attr?.height = ViewGroup.LayoutParams.WRAP_CONTENT


        setContentView(ResourceIds.LayoutResIds.dialog_upgrade)
        // Neither the back key nor a touch outside closes the dialog; the buttons are the only way
        // out.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        //初始化控件
        alwaysShowButton = findViewById<TextView>(ResourceIds.IdIds.btn_always_show)

        rightButton = findViewById<TextView>(ResourceIds.IdIds.btn_right)

        titleView = findViewById<TextView>(ResourceIds.IdIds.tv_title)

        contentView = findViewById<TextView>(ResourceIds.IdIds.tv_content)

        updateProgress = findViewById<ProgressBar>(ResourceIds.IdIds.pb_update)

        percentView = findViewById<TextView>(ResourceIds.IdIds.tv_percent)

        // A null title or button label falls back to the default string resources.
        titleView.text = updateModel.title ?: context.getString(ResourceIds.StyleIds.update_title)
        alwaysShowButton.text = updateModel.btnTitle ?: context.getString(ResourceIds.StyleIds.update_button)

        contentView.movementMethod = ScrollingMovementMethod()
        // This assignment replaces the ScrollingMovementMethod set on the line above, and it makes
        // links in the HTML body clickable.
        contentView.movementMethod = LinkMovementMethod.getInstance()
        if (!TextUtils.isEmpty(updateModel.txt)) {
            // From API 24 the compact flag overload is used, and older versions use the
            // single-argument form. A null or empty txt leaves the layout's own text in place.
            val spanned = if (Build.VERSION.SDK_INT >= 24) {
                Html.fromHtml(
                        updateModel.txt,
                        Html.FROM_HTML_MODE_COMPACT
                )
            } else {
                Html.fromHtml(updateModel.txt)
            }
            contentView.setText(spanned)
        }
        // The cancel button is visible only for optional upgrades; it logs the cancel action
        // before closing.
        rightButton.setOnClickListener {
            AnalyticsHelper.logEventWithKey("upgrade", "update_user_action", "取消")
            dismiss()
        }
        applyUpdateMode()
    }

    override fun onStop() {
        super.onStop()
        // The flag is also cleared here, so it does not stay set when the dialog stops without
        // going through dismiss or cancel.
        showing = false
    }

    override fun show() {
        super.show()
        // The flag is set only after super.show() returns, and every call logs one display event.
        showing = true
        AnalyticsHelper.logEvent("upgrade", "show_dialog_times")
    }
}
