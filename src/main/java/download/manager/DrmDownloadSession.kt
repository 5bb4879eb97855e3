/*
 * Stands in the licence step of a Media3 download for a DRM-protected format and reports through
 * DrmLicenseListener. start() calls onLicenseFailed synchronously on the caller's thread, with
 * ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED, so onLicenseReady is never called from this class.
 */
package download.manager

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.offline.DownloadHelper

/**
 * Offline licence step of a Media3 download whose tracks carry DrmInitData. The app fetches no
 * DRM licence: start() always reports the licence as refused.
 */
@OptIn(markerClass = [UnstableApi::class])
class DrmDownloadSession(
    private val format: Format,
    private val drmConfiguration: MediaItem.DrmConfiguration?,
    private val dataSourceFactory: DataSource.Factory,
    private val downloadHelper: DownloadHelper,
    private val listener: DrmLicenseListener
) {

    interface DrmLicenseListener {
        /**
         * keySetId is the offline licence key set that goes with the download; it may be null.
         */
        fun onLicenseReady(downloadHelper: DownloadHelper, keySetId: ByteArray?)

        fun onLicenseFailed(throwable: DrmSession.DrmSessionException?)
    }

    fun start() {
        listener.onLicenseFailed(
            DrmSession.DrmSessionException(
                UnsupportedOperationException("DRM licence refused"),
                PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED
            )
        )
    }
}
