package app.tools

import com.blankj.utilcode.util.ToastUtils

object ToastHelper {

    fun showToast(msg: String?) {
        if (msg.isNullOrEmpty()) return
        ToastUtils.showShort(msg)
    }
}
