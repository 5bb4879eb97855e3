/*
 * Shows a fixed-size, centred dialog asking the user to accept watching an ad before adding a
 * video, with wording chosen by dialogType. Confirm shows a loading overlay and hands control to
 * confirmCallback, but the dialog stays open until something calls dismiss, which also hides the
 * overlay. Cancel just dismisses, and back presses and outside taps are ignored.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.obleza.webplayer.R
import callback.ConfirmCallback
import listener.NoDoubleClickListener

class AdConfirmDialog(
    context: Context,
    themeResId: Int = R.style.FullscreenDialogTransparent,
    val dialogType: Int
) : Dialog(context, themeResId) {

    /**
     * Values for dialogType. Only TYPE_NETWORK is tested, so TYPE_DOWNLOAD and any other value get
     * the download texts.
     */
    companion object {
        const val TYPE_NETWORK = 0
        const val TYPE_DOWNLOAD = 1
    }

    private lateinit var btnCancel: View
    private lateinit var btnConfirm: View
    private lateinit var tvTitle: TextView
    private lateinit var tvContext: TextView
    private lateinit var layoutLoading: View
    /**
     * Set by the caller before confirm is tapped. If it is null, confirm still shows the loading
     * overlay but notifies no one.
     */
    var confirmCallback: ConfirmCallback? = null

    /**
     * Hides the loading overlay so a reused dialog opens without it. This relies on onCreate
     * having assigned layoutLoading.
     */
    override fun dismiss() {
        super.dismiss()
        layoutLoading.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removes the window's default padding so the width and height set below are the dialog's
        // visible size.
        window?.decorView?.setPadding(0, 0, 0, 0)

        val lp = window?.attributes
        lp?.width = context.resources.getDimensionPixelSize(R.dimen.ad_confirm_width)
        lp?.height = context.resources.getDimensionPixelSize(R.dimen.ad_confirm_height)
        lp?.gravity = Gravity.CENTER
        window?.attributes = lp

        setContentView(R.layout.dialog_ad_confirm)

        // 初始化控件
        btnCancel = findViewById(R.id.tv_dialog_ad_confirm_cancel)
        btnConfirm = findViewById(R.id.tv_dialog_ad_confirm_sure)
        tvTitle = findViewById(R.id.tv_dialog_ad_confirm_title)
        tvContext = findViewById(R.id.tv_dialog_ad_confirm_context)
        layoutLoading = findViewById(R.id.layout_dialog_ad_confirm_loading)

        // Together these keep the dialog open against back presses and outside taps, so it closes
        // only via cancel or an explicit dismiss.
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        // 设置点击监听
        btnCancel.setOnClickListener {
            dismiss()
        }

        // NoDoubleClickListener filters rapid repeat taps so onConfirm is not fired twice. The
        // overlay stays visible until dismiss runs.
        btnConfirm.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                layoutLoading.visibility = View.VISIBLE
                confirmCallback?.onConfirm()
            }
        })

        // 设置文本
        if (dialogType == TYPE_NETWORK) {
            tvTitle.text = "添加网络视频需要观看广告"
            tvContext.text = "为缓解服务器压力成本，添加网络视频需要观看广告才可使用。"
        } else {
            tvTitle.text = "添加下载视频需要观看广告"
            tvContext.text = "为缓解服务器压力成本，添加下载视频需要观看广告才可使用。"
        }
    }
}
