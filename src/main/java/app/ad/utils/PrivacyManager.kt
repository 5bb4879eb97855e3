package app.ad.utils

import android.app.Activity
import com.ironsource.mediationsdk.IronSource

/**
 * The user's consent as handed to the ad SDKs, given once per process from the first screen.
 */
object PrivacyManager {

    private var initialized = false

    val instance: PrivacyManager
        get() = this

    fun init(activity: Activity) {
        if (initialized) return
        initialized = true
        IronSource.setConsent(true)
    }
}
