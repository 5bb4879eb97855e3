package app.tools

import android.util.Log

/**
 * Usage events (category, key and an optional value). No analytics SDK is bundled, so events go
 * to the log under the tag "AnalyticsHelper".
 */
object AnalyticsHelper {

    private const val TAG = "AnalyticsHelper"

    fun logEvent(category: String, key: String) {
        Log.i(TAG, "$category: $key")
    }

    fun logEventWithKey(category: String, key: String, value: String?) {
        Log.i(TAG, "$category: $key = ${value ?: ""}")
    }
}
