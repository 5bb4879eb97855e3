package model

/**
 * One ad platform entry of an ad slot (the `advertises` items of the server's ad answer), kept as
 * JSON in the `adInfo` column of `adContent`. The slot's template is the ad kind, the advertiser
 * is the ad source (5 = IronSource), and the advertising id is the platform's unit id.
 */
class AdConfig {
    var adId: Long = 0L
    var advertisers: Int = 0
    var template: Int = 0
    var advertisingId: String? = null
    var reqTimeout: Int = 0
    var cacheNext: Boolean = false
    var autoClose: Int = 0
    var interval: Int = 0

    /** Epoch milliseconds before which the slot is not shown again. */
    var showTime: Long = 0L

    /** Seconds added to showTime after a completed show. */
    var delaySeconds: Int = 0

    var expireTime: Long
        get() = showTime
        set(value) {
            showTime = value
        }

    val adKind: Int
        get() = template

    val adType: Int
        get() = template

    val sourceType: Int
        get() = advertisers

    val platform: Int
        get() = advertisers

    val unitId: String?
        get() = advertisingId

    val positionId: String?
        get() = advertisingId
}
