/*
 * Shows a no-title dialog with a message, a confirm button and an optional cancel button; tapping
 * either button runs its listener and then dismisses the dialog. Callers may call setDialogData
 * before or after the view exists, because the values are kept in fields. Whichever of
 * onViewCreated or setDialogData runs second binds those values through initData, and
 * isInitialized decides which one that is.
 */
package com.obleza.webplayer.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.obleza.webplayer.R
import listener.NoDoubleClickListener

/**
 * 通用弹窗
 */
class CommonDialogFragment : DialogFragment() {
    private var msg: String? = null
    private var cancel: String? = null
    private var confirm: String? = null
    private var cancelClick: View.OnClickListener? = null
    private var confirmClick: View.OnClickListener? = null

    private lateinit var tvMsg: TextView
    private lateinit var tvCancel: TextView
    private lateinit var tvConfirm: TextView
    private lateinit var divider: View

    /**
     * Becomes true once the views have been looked up, so setDialogData can bind at once instead
     * of waiting for onViewCreated.
     */
    private var isInitialized: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.CommonDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_common, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        // The width comes from a dimension resource and the height wraps the content. The
        // attributes are assigned back so the window applies the new size.
        val lp = dialog?.window?.attributes
        lp?.width = requireContext().resources.getDimensionPixelSize(R.dimen.common_dialog_width)
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog?.window?.attributes = lp
        tvMsg = view.findViewById(R.id.tv_msg)
        tvCancel = view.findViewById(R.id.tv_cancel)
        tvConfirm = view.findViewById(R.id.tv_confirm)
        divider = view.findViewById(R.id.divider)

        isInitialized = true
        // With no message stored yet, binding is left to a later setDialogData call.
        if (TextUtils.isEmpty(msg)) return
        initData()
    }

    private fun initData() {
        tvMsg.text = msg
        // Without a confirm text, the button keeps the text it has in the layout.
        if (!TextUtils.isEmpty(confirm)) tvConfirm.text = confirm
        tvConfirm.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                confirmClick?.onClick(v)
                // The listener runs first, and the dialog then closes whatever the listener does.
                dismiss()
            }
        })
        // An empty cancel text hides the cancel button and its divider, leaving only confirm. No
        // cancel listener is attached in that case.
        if (TextUtils.isEmpty(cancel)) {
            tvCancel.visibility = View.GONE
            divider.visibility = View.GONE
            return
        }
        // These are made visible explicitly because an earlier call may have hidden them.
        tvCancel.visibility = View.VISIBLE
        divider.visibility = View.VISIBLE
        tvCancel.text = cancel
        tvCancel.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                cancelClick?.onClick(v)
                dismiss()
            }
        })
    }

    fun setDialogData(
        msg: String,
        confirm: String? = null,
        confirmClick: View.OnClickListener? = null,
        cancel: String? = null,
        cancelClick: View.OnClickListener? = null
    ) {
        this.msg = msg
        this.cancel = cancel
        this.confirm = confirm
        this.cancelClick = cancelClick
        this.confirmClick = confirmClick
        // Before onViewCreated the lateinit views are unset, so binding waits until then.
        if (!isInitialized) return
        initData()
    }
}
