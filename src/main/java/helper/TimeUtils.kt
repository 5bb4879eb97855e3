package helper

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Times as text for the ad logs, and the activity behind a view's context.
 */
object TimeUtils {

    /** A span of milliseconds: 93784000 gives "1天2小时3分4秒". */
    fun formatDuration(millis: Long): String {
        var seconds = (if (millis < 0) 0 else millis) / 1000
        val days = seconds / 86400
        seconds %= 86400
        val hours = seconds / 3600
        seconds %= 3600
        val minutes = seconds / 60
        seconds %= 60
        val sb = StringBuilder()
        if (days > 0) sb.append(days).append("天")
        if (hours > 0) sb.append(hours).append("小时")
        if (minutes > 0) sb.append(minutes).append("分")
        sb.append(seconds).append("秒")
        return sb.toString()
    }

    /** An epoch time in milliseconds as "yyyy-MM-dd HH:mm:ss". */
    fun formatTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))

    fun getActivity(context: Context?): Activity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
