/*
 * Shows a fixed-size, centred confirm dialog that the user cannot dismiss with the back key or an
 * outside tap, and that shows a loading layer once confirmed. onCreate sizes the window from
 * dimension resources, inflates the layout, binds the views and wires the two buttons. Confirm
 * reveals layoutLoading and then calls confirmCallback. Cancel dismisses the dialog and finishes
 * the activity resolved from the context. dismiss hides the loading layer again, so the next show
 * starts without it.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.ad.utils.CommonAdTools
import callback.ConfirmCallback
import listener.NoDoubleClickListener
import app.tools.AppHelper
import com.obleza.webplayer.ResourceIds

class LoadingConfirmDialog constructor(context: Context, themeResId: Int = ResourceIds.StyleIds.loadingConfirmDialog) : Dialog(context, themeResId) {

    var confirmAction: CommonAdTools? = null
    var cancelAction: CommonAdTools? = null
    private lateinit var titleText: TextView
    private lateinit var messageText: TextView
    private lateinit var btnConfirm: View
    /**
     * Called from the confirm button; while null, a confirm tap only shows the loading layer.
     */
    var confirmCallback: ConfirmCallback? = null
    private lateinit var btnCancel: View
    private lateinit var layoutLoading: View

    override fun dismiss() {
        super.dismiss()
        // Runs after super.dismiss so that the overlay left visible by a confirm does not reappear
        // the next time the dialog is shown.
        layoutLoading.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.decorView?.setPadding(0, 0, 0, 0)
        val attrs = window?.attributes
        attrs?.width = context.resources.getDimensionPixelSize(ResourceIds.DimenIds.confirmDialogWidth)
        attrs?.height = context.resources.getDimensionPixelSize(ResourceIds.DimenIds.confirmDialogHeight)
        attrs?.gravity = Gravity.CENTER
        window?.attributes = attrs
        setContentView(ResourceIds.LayoutResIds.dialogLoadingConfirm)
        btnCancel = findViewById(ResourceIds.IdIds.btnCancel)
        btnConfirm = findViewById(ResourceIds.IdIds.btnConfirm)
        titleText = findViewById(ResourceIds.IdIds.titleText)
        messageText = findViewById(ResourceIds.IdIds.messageText)
        layoutLoading = findViewById(ResourceIds.IdIds.layoutLoading)
        // With back and outside touches disabled, the two buttons are the user's only way out.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        // Cancelling also closes the hosting activity.
        btnCancel.setOnClickListener {
            dismiss()
            // If no activity can be resolved from the context, only the dialog closes.
            val activity = AppHelper.findActivity(context)
            activity?.let { activity?.finish() }
        }
        btnConfirm.setOnClickListener(object : NoDoubleClickListener {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                // Shown before the callback runs, and kept visible until dismiss hides it.
                layoutLoading.visibility = View.VISIBLE
                confirmCallback?.onConfirm()
            }
        })

    }
}
