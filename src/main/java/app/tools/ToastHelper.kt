package app.tools

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.obleza.webplayer.base.BaseApplication

/**
 * Short toasts from any thread; they are shown on the main thread.
 */
object ToastHelper {

    fun showToast(msg: String?) {
        if (msg.isNullOrEmpty()) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(BaseApplication.context, msg, Toast.LENGTH_SHORT).show()
        } else {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(BaseApplication.context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
