/*
 * Checks that the cast button on the video screen lists the renderer started by StandInRenderer
 * and sends it the URL the player is playing. Robolectric does not create services on bindService,
 * so the test creates DLNABrowserService itself and registers its binder for the intent the app
 * binds with. The finally block destroys the service and stops the renderer, whether the test
 * passes or fails.
 */
package com.obleza.webplayer

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.obleza.screencast.dlna.DLNABrowserService
import com.rabbit.videoplayer.MixPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.dlna.StandInRenderer

/** Casting from the video screen to the stand-in DLNA renderer. */
@RunWith(AppTestRunner::class)
class CastTest {
    @Test
    fun castDialogListsTheRendererAndSendsTheEpisodeUrl() {
        TestApp.server
        val renderer = StandInRenderer().start()
        // The host's side of bindService: the UPnP service, created and bound as Android would.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val serviceIntent = Intent(app, DLNABrowserService::class.java)
        val service = Robolectric.buildService(DLNABrowserService::class.java, serviceIntent).create()
        // Maps the service intent to the created service's binder, so the app's bindService call
        // receives this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            serviceIntent, ComponentName(app, DLNABrowserService::class.java), service.get().onBind(serviceIntent)
        )
        try {
            val intent = Intent(app, VideoPlayerActivity::class.java).putExtra("videoId", 1001L)
            val screen = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
            val player = screen.findViewById<MixPlayerView>(R.id.video_player)
            // The episode URL has to be resolved before casting, since the renderer's received URL
            // is compared with it.
            assertTrue(TestApp.waitFor { player.playUrl != null })

            screen.findViewById<View>(R.id.btn_cast).performClick()
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            val devices = dialog.findViewById<RecyclerView>(R.id.device_recycler_view)
            // Finds the row by the device name it shows, each time it is called, because discovery
            // adds rows after the dialog opens.
            val row = {
                (0 until devices.childCount).map { devices.getChildAt(it) }
                    .firstOrNull { it.findViewById<TextView>(R.id.tv_device_name).text == renderer.name }
            }
            assertTrue(TestApp.waitFor(30) { row() != null })
            row()!!.performClick()
            assertTrue(TestApp.waitFor { renderer.transport.receivedUrls.isNotEmpty() })
            // The list must equal a single URL, so a repeated send would fail the check.
            assertEquals(listOf(player.playUrl), renderer.transport.receivedUrls.toList())

            screen.findViewById<View>(R.id.btn_cast).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_back).performClick()
            // One second lets the back action's unbind run before the test checks that no
            // connection is left.
            TestApp.waitFor(1) { false }
            assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        } finally {
            service.destroy()
            renderer.stop()
        }
    }
}
