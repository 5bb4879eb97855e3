package crash

import android.app.Application
import android.util.Log

/**
 * Writes any uncaught exception to the log before the platform's own crash handling runs.
 */
object CrashReporter {

    private const val TAG = "CrashReporter"

    private var installed = false

    fun init(app: Application) {
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "${app.packageName} crashed in ${thread.name}", throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }
}
