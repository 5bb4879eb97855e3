/*
 * Shows a fixed-width, non-cancelable confirm/cancel dialog whose texts and callbacks can be
 * supplied before or after the dialog is created. setContent always stores the values in fields.
 * refreshViews copies them into the views only after onCreate has looked the views up and set
 * viewsReady, and onCreate itself calls it when a title was already stored. With a countdown, the
 * confirm button starts disabled and a periodic timer drives onCountdownTick until the button is
 * enabled again; either button runs its listener and then dismisses.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.obleza.webplayer.R
import app.tools.AppHelper
import task.DelayedTask
import app.tools.RxTimerHelper
import listener.NoDoubleClickListener

/**
 * 确定取消
 */
class CommonDialog(context: Context) : Dialog(context, R.style.dialogTheme) {
    private lateinit var tvTitle: TextView
    private lateinit var tvContent: TextView
    private lateinit var btnCancel: TextView
    private lateinit var btnAlwaysShow: TextView
    /**
     * Set in onCreate once the lateinit views exist; before that refreshViews must not run, since
     * reading an unassigned lateinit view throws.
     */
    private var viewsReady = false
    private var title: String? = null
    private var content: String? = null
    private var confirmText: String? = null
    private var cancelText: String? = null
    private var countdownEnabled: Boolean = false
    private var confirmClickListener: View.OnClickListener? = null
    private var cancelClickListener: View.OnClickListener? = null
    private var disposable: DelayedTask? = null

    /**
     * The timer's tick value l is measured against the starting count i. With i = 2, l = 0 shows
     * "(2s)" and l = 1 shows "(1s)". At l = 2 the suffix is dropped, the enabled look returns and
     * countdownEnabled is cleared, so confirm clicks go through.
     */
    private fun onCountdownTick(i: Int, l: Long) {
        btnAlwaysShow.text = String.format("%s(%ds)", confirmText, i - l)
        if (l >= i) {
            countdownEnabled = false
            btnAlwaysShow.text = confirmText
            btnAlwaysShow.setTextColor(AppHelper.getColor(R.color.colorEnabled))
            btnAlwaysShow.setBackgroundResource(R.drawable.backgroundEnabled)
        }
    }

    /**
     * Applies the disabled look first, then either starts a countdown or switches straight to the
     * enabled look, and rebinds both click listeners to the current fields.
     */
    private fun refreshViews() {
        tvTitle.text = title
        btnAlwaysShow.text = confirmText
        tvContent.text = content
        btnAlwaysShow.setBackgroundResource(R.drawable.backgroundCountdown)
        btnAlwaysShow.setTextColor(AppHelper.getColor(R.color.colorDisabled))
        // Stops a timer from an earlier call, so a repeated setContent does not leave two timers
        // updating the same button.
        disposable?.dispose()
        if (countdownEnabled) {
            val i = 2
            btnAlwaysShow.text = String.format("%s(%ds)", confirmText, i)
            disposable = RxTimerHelper.subscribePeriodic(
                0,
                i + 1L,
                0,
                1000
            ) { l -> onCountdownTick(i, l) }
        } else {
            btnAlwaysShow.setTextColor(AppHelper.getColor(R.color.colorEnabled))
            btnAlwaysShow.setBackgroundResource(R.drawable.backgroundEnabled)
        }

        btnAlwaysShow.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                // Clicks made during the countdown are dropped without dismissing.
                if (countdownEnabled) {
                    return
                }
                confirmClickListener?.onClick(v)
                dismiss()
            }

        })
        btnCancel.text = cancelText
        btnCancel.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                // Stopping the timer here keeps ticks from touching the button after the dialog
                // closes.
                disposable?.dispose()
                cancelClickListener?.onClick(v)
                dismiss()
            }

        })
    }

    /**
     * 设置View信息
     * @param showCountdown 确定按钮是否倒计时
     */
    fun setContent(
        title: String,
        txt: String,
        confirmTxt: String,
        confirmClick: View.OnClickListener,
        cancelTxt: String,
        cancelClick: View.OnClickListener,
        showCountdown: Boolean = false,
    ) {
        // Values are kept even before onCreate, so setContent may be called before show() and
        // onCreate applies them later.
        this.title = title
        this.content = txt
        this.confirmText = confirmTxt
        this.cancelText = cancelTxt
        this.confirmClickListener = confirmClick
        this.cancelClickListener = cancelClick
        this.countdownEnabled = showCountdown
        if (!viewsReady) return
        refreshViews()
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

        setContentView(R.layout.commonLayout)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        btnCancel = findViewById(R.id.commonCancel)
        btnAlwaysShow = findViewById(R.id.commonAlwaysShow)
        tvTitle = findViewById(R.id.commonTitle)
        tvContent = findViewById(R.id.commonContent)

        //添加tv可滑动
        tvContent.movementMethod = ScrollingMovementMethod.getInstance();
        //content中的链接是可点击的
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        // Set only after every lateinit view is assigned, because refreshViews and later
        // setContent calls read them.
        viewsReady = true
        // A null title means no content has been set yet, so the layout defaults stay
        // in place.
        if (title == null) {
            return
        }
        refreshViews()
    }
}
