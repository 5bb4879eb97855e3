package utils

import app.tools.LogHelper

/**
 * The app-wide set-up that needs no context: the logger.
 */
object AppInitializer {

    fun init() {
        LogHelper.initLogger()
    }
}
