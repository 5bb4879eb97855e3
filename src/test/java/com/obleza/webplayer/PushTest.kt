/*
 * Tests push handling by building a RemoteMessage from a Bundle of the keys a notification message
 * carries and handing it to onMessageReceived of a service built by Robolectric. The notifications
 * that get posted are read back through the shadow NotificationManager. The first test follows a
 * notification tap through SplashActivity to the player. The second test checks that a message
 * without a videoId, or one that arrives while the app is restricted, posts nothing.
 */
package com.obleza.webplayer

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import app.tools.AppConstants
import com.blankj.utilcode.util.SPUtils
import com.google.firebase.messaging.RemoteMessage
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.messaging.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A push message handed to the messaging service, as the host would, and the notification it posts. */
@RunWith(AppTestRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shadow of the system NotificationManager, which holds every notification the service posts
     * in this test.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun receive(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply {
            // "gcm.n.e" set to "1" marks the bundle as carrying a notification, whose title and
            // body keys follow.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "新片上线")
            putString("gcm.n.body", "星际远航")
            // Each extra pair becomes a data entry of the message, such as "videoId".
            data.forEach { putString(it.first, it.second) }
        }
        // create() gives the service its context before onMessageReceived is called on it
        // directly.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundle))
    }

    @Test
    fun messageWithVideoIdOpensThatVideo() {
        // Evaluates TestApp.server so the splash screen's requests have a server to reach.
        TestApp.server
        // Granting POST_NOTIFICATIONS keeps the permission check from stopping the notification
        // being posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The user was let into the full mode earlier: the splash then routes by the videoId extra.
        SPUtils.getInstance().put(AppConstants.APP_MODE_KEY, true)
        receive("videoId" to "1001")
        // Exactly one notification for one message.
        assertEquals(1, notifications.allNotifications.size)

        // savedIntent is the intent the notification's PendingIntent delivers when tapped.
        val tap = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()
        // The splash may wait on its own load before routing, so up to 30 is allowed.
        val next = TestApp.nextStarted(splash, 30)!!
        assertEquals(VideoPlayerActivity::class.java.name, next.component!!.className)
        assertEquals(1001L, next.getLongExtra("videoId", -1))
    }

    @Test
    fun withoutVideoIdOrRestrictedNothingIsPosted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A message with no videoId posts nothing.
        receive("type" to "news")
        // Restricted state is set only around the second message and reset in finally, so later
        // tests are not restricted.
        BaseApplication.setLimitState(true)
        try {
            receive("videoId" to "1001")
        } finally {
            BaseApplication.setLimitState(false)
        }
        // Neither message posted, covering both cases at once.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
