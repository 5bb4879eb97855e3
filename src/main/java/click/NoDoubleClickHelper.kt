package click

import android.os.SystemClock
import android.view.View
import listener.NoDoubleClickListener
import java.util.WeakHashMap

/**
 * The default bodies of [NoDoubleClickListener], for classes that override its members and still
 * want the default behaviour.
 */
object NoDoubleClickHelper {

    /** A second click on the same listener within this many ms is dropped. */
    const val MIN_CLICK_INTERVAL = 500L

    private val lastClickTimes = WeakHashMap<NoDoubleClickListener, Long>()

    fun onClick(listener: NoDoubleClickListener, v: View?) {
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTimes[listener]
        if (last != null && now - last < MIN_CLICK_INTERVAL) {
            return
        }
        lastClickTimes[listener] = now
        listener.onNoDoubleClick(v)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onNoDoubleClick(listener: NoDoubleClickListener, v: View?) {
    }
}
