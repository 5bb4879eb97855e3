// Stand-in for UltimateBarX (com.zackratos.ultimatebarx, the status/navigation bar helper), which
// no registry here serves. Only the members the app calls: statusBar / statusBarOnly /
// navigationBar(activity) and the builder's fitWindow, transparent, light, color, apply.
package com.zackratos.ultimatebarx.ultimatebarx.java

import android.graphics.Color
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity

object UltimateBarX {

    private const val STATUS = 0
    private const val STATUS_ONLY = 1
    private const val NAVIGATION = 2

    @JvmStatic
    fun statusBar(activity: FragmentActivity): Builder = Builder(activity, STATUS)

    @JvmStatic
    fun statusBarOnly(activity: FragmentActivity): Builder = Builder(activity, STATUS_ONLY)

    @JvmStatic
    fun navigationBar(activity: FragmentActivity): Builder = Builder(activity, NAVIGATION)

    class Builder internal constructor(private val activity: FragmentActivity, private val type: Int) {
        private var fitWindow = true
        private var color: Int? = null
        private var light = false

        /** true: the content stays clear of the bar; false: it is drawn behind it. */
        fun fitWindow(fitWindow: Boolean): Builder = apply { this.fitWindow = fitWindow }

        fun transparent(): Builder = apply { color = Color.TRANSPARENT }

        /** Dark icons on a light bar. */
        fun light(light: Boolean): Builder = apply { this.light = light }

        fun color(color: Int): Builder = apply { this.color = color }

        fun apply() {
            val window = activity.window ?: return
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            if (type == NAVIGATION) {
                color?.let { window.navigationBarColor = it }
                controller.isAppearanceLightNavigationBars = light
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                color?.let { window.statusBarColor = it }
                controller.isAppearanceLightStatusBars = light
                if (type == STATUS) WindowCompat.setDecorFitsSystemWindows(window, fitWindow)
            }
        }
    }
}
