/*
 * Lazily builds one Coil disk cache in an image_cache folder under the app cache directory and
 * returns that same instance on every later call.
 */
package app.imagecache

import android.content.Context
import coil.disk.DiskCache

object SingletonDiskCache {

    private val CACHE_DIR_NAME = "image_cache"
    private var cache: DiskCache? = null

    @Synchronized
    fun getDiskCache(context: Context): DiskCache {
        return cache ?: DiskCache.Builder()
            .directory(
                ContextUtils.safeCacheDir(context).resolve(
                    CACHE_DIR_NAME
                )
            )
            .build().also { cache = it }
    }
}
