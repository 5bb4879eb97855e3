/*
 * Shows a feedback conversation in which each SuggestDetailInfoResponse picks its row layout from
 * its roleId through RoleItemTypeDelegate: 1 gets a plain text row, 2 a row with an HttpTextView
 * for links, and 3 an extra row. convert fills the text and link rows and turns the actionDate
 * seconds into a date string with a Chinese morning or afternoon marker.
 */
package com.obleza.webplayer.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obleza.webplayer.ResourceIds.IdIds
import com.obleza.webplayer.ResourceIds.LayoutResIds
import com.obleza.webplayer.network.response.SuggestDetailInfoResponse
import com.obleza.webplayer.widget.HttpTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SuggestAdapter(feedbackInfos: ArrayList<SuggestDetailInfoResponse>) :
    BaseDelegateMultiAdapter<SuggestDetailInfoResponse, BaseViewHolder>(feedbackInfos) {

    init {
        setMultiTypeDelegate(RoleItemTypeDelegate())
        getMultiTypeDelegate()?.addItemType(TYPE_TEXT, LayoutResIds.itemSuggestText)
            ?.addItemType(TYPE_LINK, LayoutResIds.itemSuggestLink)
            ?.addItemType(TYPE_EXTRA, LayoutResIds.itemSuggestExtra)
    }


    override fun convert(holder: BaseViewHolder, item: SuggestDetailInfoResponse) {
        // actionDate is in seconds, hence the later multiplication by 1000; a null date becomes 0
        // and shows the epoch time.
        val dateTime: Long = item.actionDate ?: 0L
        item.run {
            // Rows of TYPE_EXTRA get no binding here and show their layout as it is.
            if (roleId == TYPE_TEXT) {
                holder.setText(IdIds.tvSuggestMsg, msg)
                    .setText(IdIds.tvSuggestTime, formatTime(dateTime * 1000))
            } else if (roleId == TYPE_LINK) {
                holder.getViewOrNull<HttpTextView>(IdIds.tvSuggestLinkMsg)?.apply {
                    openRegionUrl = true
                    urlText = item.msg
                }
                holder.setText(IdIds.tvSuggestLinkTime, formatTime(dateTime * 1000))
            }
        }
    }

    /**
     * The pattern uses the 12-hour hh, so the marker comes from HOUR_OF_DAY. An hour of 15 formats
     * as 03, and because 15 is at least 12, 下午 goes between the 11-character date-and-space prefix
     * and the time, giving "date 下午03:mm".
     */
    fun formatTime(time: Long): String {
        val date = Date(time)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault())
        val format = dateFormat.format(date)
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        val hour: Int = calendar.get(Calendar.HOUR_OF_DAY)
        val strhour = if (hour >= 12) "下午" else "上午"
        if (!TextUtils.isEmpty(format) && format.length >= 10) {
            return format.substring(0, 11) + strhour + format.substring(11)
        }
        return ""
    }

    class RoleItemTypeDelegate : BaseMultiTypeDelegate<SuggestDetailInfoResponse>() {
        override fun getItemType(
            data: List<SuggestDetailInfoResponse>,
            position: Int,
        ): Int {
            // roleId is returned directly as the view type, so roleId values map one-to-one onto
            // the types registered in init.
            return data[position].roleId
        }
    }

    companion object {
        const val TYPE_TEXT = 1;
        const val TYPE_LINK = 2;
        const val TYPE_EXTRA = 3;
    }
}
