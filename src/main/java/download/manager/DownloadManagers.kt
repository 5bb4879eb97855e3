/*
 * Builds Media3 download objects lazily, once per process: a database provider, a SimpleCache in
 * the Media3 directory, a DownloadManager that writes into that cache, and a notification helper.
 * One http data source factory, which follows redirects between http and https, serves both
 * downloading and playback. getCacheMediaSourceFactory reads from the download cache and fetches
 * missing data from the network without writing it back.
 */
package download.manager

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import app.download.utils.PathUtils
import java.io.File
import java.util.concurrent.Executors

/**
 * The Media3 download manager of download type 2: one database, one download cache under
 * PathUtils.getMedia3Dir(), the http source it downloads with, and the factories that play
 * from that cache.
 */
@OptIn(markerClass = [UnstableApi::class])
object DownloadManagers {
    private const val CHANNEL_ID = "download_channel"

    private var databaseProvider: StandaloneDatabaseProvider? = null
    private var downloadCache: SimpleCache? = null
    private var downloadManager: DownloadManager? = null
    private var notificationHelper: DownloadNotificationHelper? = null
    private val httpDataSourceFactory: DefaultHttpDataSource.Factory by lazy {
        DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
    }

    @JvmStatic
    @Synchronized
    fun getDownloadManager(context: Context): DownloadManager {
        // The manager runs its download work on a fixed pool of six threads. It is created only
        // once, so the pool and the settings are fixed for the life of the process.
        return downloadManager ?: DownloadManager(
            context.applicationContext,
            getDatabaseProvider(context),
            getDownloadCache(context),
            httpDataSourceFactory,
            Executors.newFixedThreadPool(6)
        ).also { downloadManager = it }
    }

    @JvmStatic
    @Synchronized
    fun getDownloadNotificationHelper(context: Context): DownloadNotificationHelper {
        return notificationHelper ?: DownloadNotificationHelper(context.applicationContext, CHANNEL_ID)
            .also { notificationHelper = it }
    }

    /**
     * Returns the plain shared http factory, not a factory backed by the cache.
     */
    @JvmStatic
    fun getDataSourceFactory(): DataSource.Factory = httpDataSourceFactory

    /** Plays a type-2 download from the download cache, reading the network only for what is missing. */
    @JvmStatic
    fun getCacheMediaSourceFactory(context: Context): MediaSource.Factory {
        val cacheFactory = CacheDataSource.Factory()
            .setCache(getDownloadCache(context))
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context, httpDataSourceFactory))
            .setCacheWriteDataSinkFactory(null)
        return DefaultMediaSourceFactory(cacheFactory)
    }

    @Synchronized
    private fun getDatabaseProvider(context: Context): StandaloneDatabaseProvider {
        // getDownloadManager and getDownloadCache both call this, so the manager and the cache
        // share one database.
        return databaseProvider ?: StandaloneDatabaseProvider(context.applicationContext)
            .also { databaseProvider = it }
    }

    @Synchronized
    private fun getDownloadCache(context: Context): SimpleCache {
        // NoOpCacheEvictor never deletes anything, so cached data stays until it is removed. Only
        // one SimpleCache may use a directory at a time, and a second instance would throw, so
        // this single instance is shared.
        return downloadCache ?: SimpleCache(
            File(PathUtils.getMedia3Dir()),
            NoOpCacheEvictor(),
            getDatabaseProvider(context)
        ).also { downloadCache = it }
    }
}
