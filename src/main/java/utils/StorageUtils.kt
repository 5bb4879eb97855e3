package utils

import app.tools.StoreUtils
import com.obleza.webplayer.base.BaseApplication
import java.io.File

/**
 * The app's cache folders.
 */
object StorageUtils {

    /** Coil's disk cache, the folder StoreUtils and the settings screen clear. */
    fun getImageCacheDir(): File = StoreUtils.imageCacheDir

    /** Scratch files of the player; emptied at every start. */
    fun getTempDir(): File {
        val root = BaseApplication.context.externalCacheDir ?: BaseApplication.context.cacheDir
        return File(root, "temp")
    }
}
