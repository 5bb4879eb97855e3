package com.obleza.webplayer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import stubs.server.ContentServer

/** The content server for the tests, and the waits and reads that the tests share. */
object TestApp {
    val server: ContentServer by lazy {
        ContentServer(0).also {
            it.start()
            it.applySystemProperties()
        }
    }

    /** Runs the main looper until [done] holds or [seconds] pass; the app's network work runs on other threads. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** The next activity [activity] started, waiting for it. */
    fun nextStarted(activity: Activity, seconds: Int = 20): Intent? {
        var next: Intent? = null
        waitFor(seconds) {
            next = shadowOf(activity).nextStartedActivity
            next != null
        }
        return next
    }

    /** The texts a user sees on the screen, in layout order. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }
}
