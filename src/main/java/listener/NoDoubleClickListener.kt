package listener

import android.view.View
import click.NoDoubleClickHelper

/**
 * A click listener that drops a second click on it arriving within [NoDoubleClickHelper.MIN_CLICK_INTERVAL]
 * ms of the last one; accepted clicks reach [onNoDoubleClick].
 */
interface NoDoubleClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        NoDoubleClickHelper.onClick(this, v)
    }

    fun onNoDoubleClick(v: View?) {
        NoDoubleClickHelper.onNoDoubleClick(this, v)
    }
}
