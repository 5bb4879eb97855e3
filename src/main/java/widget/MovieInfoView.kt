/*
 * A panel that shows a movie's title, director, cast and synopsis on a white background and slides
 * in and out vertically. bindData fills the texts, prefixing each field with a three-character
 * label and coloring only the value that follows it via buildLabel. show, and hide through the
 * close button, animate translationY between 2000 px and 0 over 200 ms and keep isExpanded in
 * step.
 */
package widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import app.tools.AppHelper
import com.obleza.webplayer.ResourceIds

class MovieInfoView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private val titleText: TextView
    private val directorText: TextView
    private val actorText: TextView
    private val introText: TextView
    private val closeButton: View
    /**
     * Updated at the start of show and hide, before the animation runs, so it reflects the target
     * state rather than the current position.
     */
    var isExpanded: Boolean = false
        private set

    init {
        val root = LayoutInflater.from(context).inflate(ResourceIds.LayoutResIds.view_movie_info, this, true)
        root.setBackgroundColor(Color.WHITE)
        titleText = root.findViewById<TextView>(ResourceIds.IdIds.movie_info_title)
        directorText = root.findViewById<TextView>(ResourceIds.IdIds.movie_info_director)
        actorText = root.findViewById<TextView>(ResourceIds.IdIds.movie_info_actor)
        introText = root.findViewById<TextView>(ResourceIds.IdIds.movie_info_intro)
        closeButton = root.findViewById<View>(ResourceIds.IdIds.movie_info_close)

        // The close button is the only caller of hide.
        closeButton.setOnClickListener { v: View? -> this.hide() }
    }

    fun bindData(title: String?, director: String?, actor: String?, info: String?) {
        // A null field still yields the label alone, so the text passed to buildLabel is never
        // empty.
        val directorStr = "导演：" + (director ?: "")
        val actorStr = "演员：" + (actor ?: "")
        val infoStr = "简介：" + (info ?: "")

        titleText.text = title
        directorText.text = buildLabel(directorStr, directorStr.length)
        actorText.text = buildLabel(actorStr, actorStr.length)
        introText.text = buildLabel(infoStr, infoStr.length)
    }

    /**
     * Colors from index 3 to the end, skipping the three-character label; for example, the label
     * plus "Ann" is 6 characters long and only indices 3 to 5 are colored. A bare label gives
     * start equal to end, which is an empty span, and empty text returns null.
     */
    private fun buildLabel(text: String?, length: Int): SpannableString? {
        if (TextUtils.isEmpty(text)) return null
        val span = SpannableString(text)
        val start = 3
        val end = length
        if (start > end) return span
        span.setSpan(
            ForegroundColorSpan(AppHelper.getColor(ResourceIds.ColorIds.movie_info_value)),
            start,
            end,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return span
    }

    fun show() {
        isExpanded = true
        // Starting 2000 px below its resting place, the panel decelerates up into view; hide runs
        // the reverse with an accelerating curve.
        val animator = ObjectAnimator.ofFloat(this, "translationY", 2000f, 0f)
        animator.duration = 200L
        animator.interpolator = DecelerateInterpolator()
        animator.start()
    }

    private fun hide() {
        isExpanded = false
        val animator = ObjectAnimator.ofFloat(this, "translationY", 0f, 2000f)
        animator.duration = 200L
        animator.interpolator = AccelerateInterpolator()
        animator.start()
    }
}
