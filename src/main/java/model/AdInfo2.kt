package model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An ad slot with its platform configs: one row of `adContent`.
 */
@Entity(tableName = "adContent")
class AdInfo2 {
    @PrimaryKey
    var adId: Long = 0L
    var adType: Int = 0
    var adRule: Int = 0
    var countDown: Int = 0
    var interval: Int = 0
    var adInfo: ArrayList<AdConfig> = ArrayList()
    var plan: Int = 0

    val id: Long
        get() = adId

    var template: Int
        get() = adType
        set(value) {
            adType = value
        }

    var adInterval: Int
        get() = adRule
        set(value) {
            adRule = value
        }

    var adConfigs: ArrayList<AdConfig>
        get() = adInfo
        set(value) {
            adInfo = value
        }

    /** The slot's delay between shows, in seconds. */
    val delaySeconds: Int
        get() = interval
}
