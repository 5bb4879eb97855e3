package com.obleza.webplayer

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * The start: the manifest's launcher activity, followed to the next screen, with what each screen shows printed.
 * The README's start command runs this class alone.
 */
@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test
    fun launcherReachesTheNextScreen() {
        TestApp.server
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val launcher = Robolectric.buildActivity(
            Class.forName(launch.component!!.className) as Class<Activity>, launch
        ).setup().get()
        println("screen ${launcher.javaClass.simpleName}: ${TestApp.visibleTexts(launcher)}")

        val next = TestApp.nextStarted(launcher, 30)!!
        val screen = Robolectric.buildActivity(
            Class.forName(next.component!!.className) as Class<Activity>, next
        ).setup().get()
        TestApp.waitFor(5) { false }
        println("screen ${screen.javaClass.simpleName}: ${TestApp.visibleTexts(screen)}")
        assertTrue(screen is MainActivity || screen is WebPlayerActivity)
    }
}
