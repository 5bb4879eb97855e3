/*
 * Shows a full-screen dialog anchored to the bottom, listing a video's name, director, actors,
 * description and update schedule. Each line after the name has a label prefix, and the value
 * after the label is coloured. bindInfo may run before or after the dialog is shown. It always
 * builds and stores the prefixed strings, but writes them into the views only after onCreate has
 * inflated the layout and set hasInflated. onCreate then renders any values stored earlier, unless
 * the stored name is empty. The back button and the top area both close the dialog.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.tools.AppHelper
import com.obleza.webplayer.ResourceIds

class VideoInfoDialog constructor(context: Context, themeResId: Int = ResourceIds.StyleIds.videoInfoDialog) : Dialog(context, themeResId) {

    private var videoName: String? = null
    private var actorStr: String? = null
    private var updateStr: String? = null
    private var directorStr: String? = null
    private var desStr: String? = null
    // Views exist only after onCreate; until then bindInfo just stores the values.
    private var hasInflated = false
    private lateinit var btnBack: View
    private lateinit var topLayout: View
    private lateinit var tvVideoDes: TextView
    private lateinit var tvVideoUpdate: TextView
    private lateinit var tvVideoName: TextView
    private lateinit var tvVideoActor: TextView
    private lateinit var tvVideoDirector: TextView

    fun bindInfo(
        name: String?,
        director: String?,
        actor: String?,
        des: String?,
        update: String?
    ) {
        videoName = name
        // Null values become an empty suffix. The actor, director and description labels are three
        // characters long, which is why their start index is 3. For example, actor "A B" gives
        // "演员：A B", whose length is 6, so characters 3 to 6 are coloured.
        actorStr = "演员：${actor ?: ""}"
        directorStr = "导演：${director ?: ""}"
        // This label is five characters long, so its highlight starts at index 5.
        updateStr = "追剧日历：${update ?: ""}"
        desStr = "简介：${des ?: ""}"

        // Before inflation the lateinit views do not exist yet, so only the stored strings are
        // kept.
        if (!hasInflated) return

        tvVideoName.text = videoName
        tvVideoDirector.text = highlightText(directorStr, 3, directorStr?.length ?: 0)
        tvVideoActor.text = highlightText(actorStr, 3, actorStr?.length ?: 0)
        tvVideoDes.text = highlightText(desStr, 3, desStr?.length ?: 0)
        // A null or empty update leaves only the bare label, so the whole row is hidden instead of
        // showing an empty entry.
        if ("追剧日历：" == updateStr) {
            tvVideoUpdate.visibility = View.GONE
        } else {
            tvVideoUpdate.visibility = View.VISIBLE
            tvVideoUpdate.text = highlightText(updateStr, 5, updateStr?.length ?: 0)
        }
    }

    // Colours the text between start and end, i.e. the part after the label.
    private fun highlightText(text: String?, start: Int, end: Int): SpannableString? {
        // A null or empty input yields null, which leaves the TextView blank.
        if (TextUtils.isEmpty(text)) return null
        val content = SpannableString(text)
        // If start is past end, the text is returned without a span. With an empty value, start
        // equals end, as in "演员：" with 3 and 3, and the span is empty.
        if (start > end) return content
        // The span covers start up to but not including end. Since callers pass the full length as
        // end, this colours exactly the value after the label.
        content.setSpan(
            ForegroundColorSpan(AppHelper.getColor(ResourceIds.ColorIds.highlight)), start, end,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return content
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.decorView?.setPadding(0, 0, 0, 0)
        val attrs = window?.attributes
        attrs?.width = WindowManager.LayoutParams.MATCH_PARENT
        attrs?.height = WindowManager.LayoutParams.MATCH_PARENT
        attrs?.gravity = Gravity.BOTTOM
        window?.attributes = attrs
        setContentView(ResourceIds.LayoutResIds.dialogVideoInfo)
        btnBack = findViewById(ResourceIds.IdIds.btnBack)
        topLayout = findViewById(ResourceIds.IdIds.topLayout)
        tvVideoDes = findViewById(ResourceIds.IdIds.tvVideoDes)
        tvVideoActor = findViewById(ResourceIds.IdIds.tvVideoActor)
        tvVideoName = findViewById(ResourceIds.IdIds.tvVideoName)
        tvVideoUpdate = findViewById(ResourceIds.IdIds.tvVideoUpdate)
        tvVideoDirector = findViewById(ResourceIds.IdIds.tvVideoDirector)

        btnBack.setOnClickListener { dismiss() }
        topLayout.setOnClickListener { dismiss() }

        // Set before the early return, so any later bindInfo call updates the views directly.
        hasInflated = true

        // An empty stored name skips rendering of every field, even if the other values were
        // bound.
        if (TextUtils.isEmpty(videoName)) return

        tvVideoName.text = videoName
        tvVideoDirector.text = highlightText(directorStr, 3, directorStr?.length ?: 0)
        tvVideoActor.text = highlightText(actorStr, 3, actorStr?.length ?: 0)
        tvVideoDes.text = highlightText(desStr, 3, desStr?.length ?: 0)
        if ("追剧日历：" == updateStr) {
            tvVideoUpdate.visibility = View.GONE
        } else {
            tvVideoUpdate.visibility = View.VISIBLE
            tvVideoUpdate.text = highlightText(updateStr, 5, updateStr?.length ?: 0)
        }
    }
}
