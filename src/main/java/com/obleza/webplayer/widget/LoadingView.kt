/*
 * Overlay that shows one of three states: a progress spinner with an optional tip, a message with
 * the error icon, or an error with an action button. hideAll and hideLoadingView both hide
 * everything. Each show method sets the visibility of the whole view, the progress bar, the tip
 * and the error layout together, so the last call decides what is seen. isLoading treats a visible
 * progress bar as the loading state.
 */
package com.obleza.webplayer.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obleza.webplayer.R

/**
 * 通用加载视图
 */
class LoadingView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

    private val messageView: TextView
    private val buttonView: TextView
    private val subMessageView: TextView
    private val iconView: ImageView
    private val errorView: View
    private val progressBar: ProgressBar

    init {
        val loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading, this, true)
        messageView = loadingView.findViewById(R.id.tv_loading_message)
        buttonView = loadingView.findViewById(R.id.tv_loading_button)
        subMessageView = loadingView.findViewById(R.id.tv_loading_tip)
        iconView = loadingView.findViewById(R.id.iv_loading_icon)
        errorView = loadingView.findViewById(R.id.loading_error_layout)
        progressBar = loadingView.findViewById(R.id.loading_progress)
    }

    /**
     * 隐藏所有视图
     */
    fun hideAll() {
        // Has the same effect as hideLoadingView; the view itself and its parts are all set to
        // GONE.
        visibility = GONE
        progressBar.visibility = GONE
        subMessageView.visibility = GONE
        errorView.visibility = GONE
    }

    /**
     * 隐藏加载视图
     */
    fun hideLoadingView() {
        visibility = GONE
        progressBar.visibility = GONE
        errorView.visibility = GONE
        subMessageView.visibility = GONE
    }

    fun isLoading(): Boolean {
        // True only after showLoading and before any show or hide call replaces the spinner.
        return progressBar.visibility == VISIBLE
    }

    /**
     * 显示错误信息
     *
     * @param msg 错误提示语
     */
    fun showMessage(msg: String) {
        visibility = VISIBLE
        progressBar.visibility = GONE
        subMessageView.visibility = GONE
        errorView.visibility = VISIBLE
        // Sets the error icon and hides the button, so this state never offers an action.
        iconView.setBackgroundResource(R.drawable.ic_loading_error)
        buttonView.visibility = GONE
        iconView.visibility = VISIBLE
        messageView.text = msg
    }

    /**
     * Does not touch iconView, so the icon keeps whatever drawable and visibility an earlier
     * showMessage left.
     */
    fun showError(errorMsg: String, btnStr: String, listener: OnClickListener) {
        visibility = VISIBLE
        progressBar.visibility = GONE
        subMessageView.visibility = GONE
        errorView.visibility = VISIBLE
        messageView.text = errorMsg
        buttonView.visibility = VISIBLE
        buttonView.text = btnStr
        // Replaces any earlier listener; only the latest handler runs.
        buttonView.setOnClickListener(listener)
    }

    /**
     * 显示加载框 (no tip)
     */
    fun showLoadingView() {
        // Same as showLoading() with defaults: spinner only, tip hidden.
        showLoading()
    }

    /**
     * Back to the plain loading state before a new request.
     */
    fun resetState() {
        // Also calls showLoading() with no tip, hiding any error or message shown before.
        showLoading()
    }

    /**
     * 显示加载框
     *
     * @param isTips  是否显示提示语
     * @param loadTip 提示语
     */
    fun showLoading(isTips: Boolean = false, loadTip: String? = null) {
        visibility = VISIBLE
        progressBar.visibility = VISIBLE
        errorView.visibility = GONE
        subMessageView.visibility = if (isTips) VISIBLE else GONE
        // The tip text changes only when isTips is true and loadTip is not empty. For example,
        // showLoading(true) shows whatever tip text was set before.
        if (!TextUtils.isEmpty(loadTip) && isTips) {
            subMessageView.text = loadTip
        }
    }
}
