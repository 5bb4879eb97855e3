package adcallback

/**
 * Events of one ad request, from the loaders up to the screens. Loaders, managers and screens
 * name the same event in several ways (onAdLoadFailed / onAdFailed / onAdError / onError, ...),
 * so each event is a group of names: a call to any name of a group also reaches, once, the
 * overrides of the other names of that group.
 */
open class AdCallback {

    private val relaying = BooleanArray(6)

    private inline fun relay(group: Int, others: () -> Unit) {
        if (relaying[group]) return
        relaying[group] = true
        try {
            others()
        } finally {
            relaying[group] = false
        }
    }

    // Loaded: the ad is ready to be shown.
    open fun onAdLoaded(): Unit = relay(LOADED) {
        onAdLoaded(null); onLoaded(null); onReady(); onAdShown(null); onAdShow(null)
    }

    open fun onAdLoaded(ad: Any?, vararg tag: Int): Unit = relay(LOADED) {
        onAdLoaded(); onLoaded(ad); onReady(); onAdShown(ad, *tag); onAdShow(ad, *tag)
    }

    open fun onLoaded(ad: Any?): Unit = relay(LOADED) {
        onAdLoaded(); onAdLoaded(ad); onReady(); onAdShown(ad); onAdShow(ad)
    }

    open fun onReady(): Unit = relay(LOADED) {
        onAdLoaded(); onAdLoaded(null); onLoaded(null); onAdShown(null); onAdShow(null)
    }

    open fun onAdShown(ad: Any?, vararg tag: Int): Unit = relay(LOADED) {
        onAdLoaded(); onAdLoaded(ad, *tag); onLoaded(ad); onReady(); onAdShow(ad, *tag)
    }

    open fun onAdShow(ad: Any?, vararg tag: Int): Unit = relay(LOADED) {
        onAdLoaded(); onAdLoaded(ad, *tag); onLoaded(ad); onReady(); onAdShown(ad, *tag)
    }

    // Failed: the ad could not be loaded or shown.
    open fun onAdLoadFailed(errorCode: Int): Unit = relay(FAILED) {
        onAdFailed(errorCode); onAdError(errorCode); onError(errorCode)
    }

    open fun onAdFailed(errorCode: Int): Unit = relay(FAILED) {
        onAdLoadFailed(errorCode); onAdError(errorCode); onError(errorCode)
    }

    open fun onAdError(errorCode: Int): Unit = relay(FAILED) {
        onAdLoadFailed(errorCode); onAdFailed(errorCode); onError(errorCode)
    }

    open fun onError(errorCode: Int): Unit = relay(FAILED) {
        onAdLoadFailed(errorCode); onAdFailed(errorCode); onAdError(errorCode)
    }

    // Opened: the ad is on screen.
    open fun onAdOpened(): Unit = relay(OPENED) {
        onOpened(); onAdShown()
    }

    open fun onOpened(): Unit = relay(OPENED) {
        onAdOpened(); onAdShown()
    }

    open fun onAdShown(): Unit = relay(OPENED) {
        onAdOpened(); onOpened()
    }

    // Clicked.
    open fun onAdClicked(): Unit = relay(CLICKED) {
        onClick()
    }

    open fun onClick(): Unit = relay(CLICKED) {
        onAdClicked()
    }

    // Closed: the ad was shown and is gone.
    open fun onAdClosed(): Unit = relay(CLOSED) {
        onAdClosed(0); onAdClosed(null); onAdClose(); onClosed(); onAdComplete(); onAdFinished()
    }

    open fun onAdClosed(errorCode: Int): Unit = relay(CLOSED) {
        onAdClosed(); onAdClosed(null); onAdClose(); onClosed(); onAdComplete(); onAdFinished()
    }

    open fun onAdClosed(ad: Any?, vararg tag: Int): Unit = relay(CLOSED) {
        onAdClosed(); onAdClosed(0); onAdClose(); onClosed(); onAdComplete(); onAdFinished()
    }

    open fun onAdClose(): Unit = relay(CLOSED) {
        onAdClosed(); onAdClosed(0); onAdClosed(null); onClosed(); onAdComplete(); onAdFinished()
    }

    open fun onClosed(): Unit = relay(CLOSED) {
        onAdClosed(); onAdClosed(0); onAdClosed(null); onAdClose(); onAdComplete(); onAdFinished()
    }

    open fun onAdComplete(): Unit = relay(CLOSED) {
        onAdClosed(); onAdClosed(0); onAdClosed(null); onAdClose(); onClosed(); onAdFinished()
    }

    open fun onAdFinished(): Unit = relay(CLOSED) {
        onAdClosed(); onAdClosed(0); onAdClosed(null); onAdClose(); onClosed(); onAdComplete()
    }

    // Rewarded: the user earned the reward of a rewarded ad.
    open fun onUserEarnedReward(amount: Int): Unit = relay(REWARD) {
        onRewarded(amount); onReward(amount); onRewardVerify(amount); onRewardEarned(amount)
    }

    open fun onRewarded(amount: Int): Unit = relay(REWARD) {
        onUserEarnedReward(amount); onReward(amount); onRewardVerify(amount); onRewardEarned(amount)
    }

    open fun onReward(amount: Int): Unit = relay(REWARD) {
        onUserEarnedReward(amount); onRewarded(amount); onRewardVerify(amount); onRewardEarned(amount)
    }

    open fun onRewardVerify(amount: Int): Unit = relay(REWARD) {
        onUserEarnedReward(amount); onRewarded(amount); onReward(amount); onRewardEarned(amount)
    }

    open fun onRewardEarned(amount: Int): Unit = relay(REWARD) {
        onUserEarnedReward(amount); onRewarded(amount); onReward(amount); onRewardVerify(amount)
    }

    private companion object {
        const val LOADED = 0
        const val FAILED = 1
        const val OPENED = 2
        const val CLICKED = 3
        const val CLOSED = 4
        const val REWARD = 5
    }
}
