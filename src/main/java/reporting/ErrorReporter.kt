package reporting

import android.util.Log

/**
 * Records an error the app recovered from (for example a refused foreground-service start).
 */
object ErrorReporter {
    @JvmStatic
    fun report(throwable: Throwable) {
        Log.e("ErrorReporter", "handled error", throwable)
    }
}
