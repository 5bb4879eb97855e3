/*
 * Makes each web address that Patterns.WEB_URL finds in the text a ClickableSpan, and turns on
 * LinkMovementMethod so those spans receive taps. Setting urlText rebuilds every span.
 */
package com.obleza.webplayer.widget

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.tools.AppHelper

/**
 * A TextView that shows [urlText] with every web address in it tappable. When [openRegionUrl] is
 * set, a tap opens the address in the browser.
 */
class HttpTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    var openRegionUrl: Boolean = false

    var urlText: String? = null
        set(value) {
            field = value
            // A null value is shown as empty text.
            showText(value ?: "")
        }

    private fun showText(text: String) {
        val spannable = SpannableString(text)
        val matcher = Patterns.WEB_URL.matcher(text)
        while (matcher.find()) {
            val url = matcher.group()
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // openRegionUrl is read at tap time, not when the spans are built, so changing
                    // it later affects the links already shown.
                    if (!openRegionUrl) return
                    AppHelper.openUrl(if (url.startsWith("http")) url else "http://$url")
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setText(spannable)
        // Without LinkMovementMethod, the TextView does not pass taps on to ClickableSpans.
        movementMethod = LinkMovementMethod.getInstance()
    }
}
