/*
 * Title bar inflated from view_header with a title, an optional right-hand menu label, a back
 * button and an edit button. The title, the menu text and whether back is shown come from the
 * HeaderView XML attributes. Back calls onBackPressed on the hosting Activity. The menu label is
 * hidden whenever its text is null or empty, both at inflation and in setMenuText. The caller
 * supplies the edit handler.
 */
package com.obleza.webplayer.widget

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.obleza.webplayer.R

/**
 * 通用顶部导航视图
 */
class HeaderView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private val titleView: TextView
    private val menuView: TextView
    private val backView: View
    private val editView: View

    init {
        val header = LayoutInflater.from(context).inflate(R.layout.view_header, this, true)
        // All three attributes are read before recycle(), since the TypedArray can't be used
        // afterwards.
        val array = context.obtainStyledAttributes(attrs, R.styleable.HeaderView)
        val title = array.getString(R.styleable.HeaderView_title)
        val rightMenu = array.getString(R.styleable.HeaderView_rightMenu)
        // Back stays visible unless the layout sets canBack to false.
        val canBack = array.getBoolean(R.styleable.HeaderView_canBack, true)
        array.recycle()
        titleView = header.findViewById(R.id.tv_header_title)
        menuView = header.findViewById(R.id.tv_header_menu)
        backView = header.findViewById(R.id.header_back)
        editView = header.findViewById(R.id.header_edit)
        titleView.text = title
        backView.setOnClickListener {
            // If the view was inflated with a context that is not an Activity, tapping back does
            // nothing.
            if (context is Activity) context.onBackPressed()
        }
        if (rightMenu.isNullOrEmpty()) {
            menuView.visibility = GONE
        } else {
            menuView.visibility = VISIBLE
            menuView.text = rightMenu
        }
        backView.visibility = if (canBack) VISIBLE else GONE
    }

    /**
     * Only hides the label; its text stays, so getMenuText still returns the old value.
     */
    fun hideMenu() {
        menuView.visibility = GONE
    }

    /**
     * Returns the current text whether or not the label is visible.
     */
    fun getMenuText(): String {
        return menuView.text.toString()
    }

    fun setMenuText(menu: String?) {
        if (TextUtils.isEmpty(menu)) {
            menuView.visibility = GONE
        } else {
            menuView.visibility = VISIBLE
            menuView.text = menu
        }
    }

    fun setOnEditClickListener(editClickListener: OnClickListener) {
        editView.setOnClickListener(editClickListener)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }
}
