package com.obleza.webplayer

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.SPUtils
import com.google.gson.JsonParser
import com.obleza.webplayer.base.BaseApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start: the manifest's launcher activity, followed to the next screen, with what each screen shows printed.
 * The README's start command runs this class; its first test is the start with the server's own data.
 * The limit answer decides the screen after WebPlayerActivity.
 */
@RunWith(AppTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppStartTest {
    @Test
    fun launcherReachesMainActivityWhenTheLimitAnswerAllows() {
        // The server's rule names another channel, so this build is not restricted
        val web = startLauncher()
        val main = open(nextScreen(web))
        assertTrue(main is MainActivity)
        val tabs = listOf(R.string.tab_home, R.string.tab_category, R.string.tab_find, R.string.tab_me).map { main.getString(it) }
        assertTrue(TestApp.waitFor { TestApp.visibleTexts(main).containsAll(tabs) })
        println("screen ${main.javaClass.simpleName}: ${TestApp.visibleTexts(main)}")
    }

    @Test
    fun restrictedLimitAnswerKeepsWebPlayerActivity() {
        val rule = TestApp.server.data().getAsJsonObject("limit")
        val entries = rule.get("entries")
        rule.add("entries", JsonParser.parseString("[{\"channel\":\"\",\"versionCode\":0}]"))
        try {
            val web = startLauncher()
            assertTrue(TestApp.waitFor { TestApp.visibleTexts(web).containsAll(listOf("本地视频", "网络视频", "视频下载")) })
            println("screen ${web.javaClass.simpleName}: ${TestApp.visibleTexts(web)}")
            assertFalse(web.isFinishing)
            assertTrue(generateSequence { shadowOf(web).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
        } finally {
            rule.add("entries", entries)
            BaseApplication.resetFlags()
        }
    }

    /** The manifest's launcher, followed to the screen it opens (WebPlayerActivity on a first start). */
    private fun startLauncher(): Activity {
        TestApp.server
        // A first start: SPUtils keeps its preferences across the tests of a run, so an earlier start's app mode goes
        SPUtils.getInstance().clear(true)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launcher = open(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        val web = open(nextScreen(launcher))
        assertTrue(web is WebPlayerActivity)
        return web
    }

    /** The next screen of the app that [activity] started; a system prompt (e.g. a permission request) is passed over. */
    private fun nextScreen(activity: Activity): Intent {
        var next: Intent? = null
        TestApp.waitFor(30) {
            next = shadowOf(activity).nextStartedActivity?.takeIf { it.component != null } ?: next
            next != null
        }
        return next!!
    }

    private fun open(intent: Intent): Activity {
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        println("screen ${screen.javaClass.simpleName}: ${TestApp.visibleTexts(screen)}")
        return screen
    }
}
