/*
 * Robolectric tests of ad loading. They check that the splash screen starts the next screen after
 * its ad step, with the splash slot stored from the server's config. They check the failure codes
 * reported for a missing slot and for a slot still inside its show interval. They also check that
 * the standard banner size stays non-adaptive after a banner load. Tests insert their own slots
 * into the ad database before calling AdManager.loadAd.
 */
package com.obleza.webplayer

import android.app.Activity
import adcallback.AdCallback
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import app.ad.utils.AdManager
import com.obleza.adutils.db.AdRoomUtils
import model.AdConfig
import model.AdInfo2
import com.ironsource.mediationsdk.ISBannerSize
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The ad config from the server, the splash's ad step, and the rules every ad request passes. */
@RunWith(AppTestRunner::class)
class AdsTest {
    @Test
    fun splashMovesOnAfterTheAdStep() {
        TestApp.server
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Started with the launcher intent, as when the app is opened from the home screen.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertNotNull(TestApp.nextStarted(splash, 40))
        // The splash slot came from the server's getAd answer into the ad database.
        val slot = AdRoomUtils.getInstance().adDao().findByAdId(1100000010L)
        assertEquals("splash_1", slot.adInfo.single().unitId)
    }

    @Test
    fun missingConfigAnswers21AndTheShowCapAnswers24() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val codes = ArrayList<Int>()
        val callback = object : AdCallback() {
            override fun onAdFailed(errorCode: Int) {
                codes.add(errorCode)
            }
        }
        // No slot with this id is inserted, so this load fails and adds the first expected code.
        AdManager.loadAd(activity, 1100000007L, callback)

        // A slot whose last show completed moments ago: its next show time lies inside the interval.
        val slot = AdInfo2().apply {
            adId = 1100000001L
            template = 4
            interval = 60
            adConfigs = arrayListOf(AdConfig().apply {
                adId = 1100000001L
                template = 4
                advertisers = 5
                advertisingId = "interstitial_1"
                showTime = System.currentTimeMillis() + 59_000L
            })
        }
        AdRoomUtils.getInstance().adDao().insertAll(listOf(slot))
        AdManager.loadAd(activity, 1100000001L, callback)
        // The condition never holds, so this only waits, letting the asynchronous failure
        // callbacks arrive before the assertion.
        TestApp.waitFor(1) { false }
        // The order matters too: the missing-slot failure must be reported before the interval
        // failure.
        assertEquals(listOf(21, 24), codes)
    }

    @Test
    fun adaptiveBannerLeavesTheStandardBannerSizeAsItIs() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val slot = AdInfo2().apply {
            adId = 1100000008L
            template = 8
            adConfigs = arrayListOf(AdConfig().apply { adId = 1100000008L; template = 8; advertisers = 5; advertisingId = "banner_1" })
        }
        AdRoomUtils.getInstance().adDao().insertAll(listOf(slot))
        AdManager.loadAd(activity, 1100000008L, AdCallback())
        TestApp.waitFor(1) { false }
        // BANNER is a shared constant, so this check shows the banner load did not switch it to
        // adaptive.
        assertFalse(ISBannerSize.BANNER.isAdaptive)
    }
}
