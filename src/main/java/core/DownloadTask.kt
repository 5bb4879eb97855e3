package core

/**
 * A running download of the old downloader (TsListDownloader for playlists, FenmeRoTask for plain
 * files). It starts when built; cancel() stops it.
 */
interface DownloadTask {
    fun cancel()
}
