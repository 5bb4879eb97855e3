/*
 * Fetches a download URL in the background with RxJava, decides whether it is an HLS playlist or a
 * plain file, and fills the entity's M3U8 with the pieces to download. parse() reuses a cached
 * result or starts parseUrl(). parseUrl() requests the URL on an io thread, runs parseM3u8() for
 * playlists, and for a variant list re-enters itself with one stream URL. For a media playlist,
 * writeProxyM3u8() then stores the keys on disk and writes a local playlist; a plain file is cut
 * into byte ranges instead. The entity, the volatile cancelled flag and the current subscription
 * are shared by all these steps, and the callback is invoked on the Android main thread.
 */
package parse

import app.download.utils.HttpClientUtils
import app.download.utils.M3u8Parser
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.internal.closeQuietly
import listener.M3u8ParseListener
import com.blankj.utilcode.util.CloseUtils
import com.blankj.utilcode.util.FileUtils
import com.obleza.downloader.db.DownloadEntity
import com.obleza.downloader.model.DownloadParams
import com.obleza.downloader.model.M3U8
import com.obleza.downloader.model.M3U8Seg
import com.obleza.downloader.model.M3U8Stream
import com.obleza.downloader.utils.DownloadPaths
import android.util.Log
import android.webkit.URLUtil
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * 下载文件解析
 */
class RxM3U8Parser(task: DownloadEntity) {
    /**
     * Results are written into this entity's m3u8 field rather than returned; the methods below
     * create, fill, replace and clear that field.
     */
    private val entity: DownloadEntity = task
    /**
     * Holds only the latest subscription; parseUrl disposes the previous one before each new
     * request, so following a variant stream leaves a single request alive.
     */
    private var disposable: Disposable? = null
    /**
     * Written by cancel() on the caller's thread and read on the io thread inside the loops and
     * the Observable, hence volatile. Nothing in this class resets it, so an instance stays
     * cancelled once cancel() has run.
     */
    @Volatile
    private var cancelled: Boolean = false

    /**
     * 取消
     */
    fun cancel() {
        // The flag is set before disposing because the worker checks it between steps and may
        // already be past its isDisposed checks; both subscriber handlers also return early on it,
        // so no callback fires after cancel.
        this.cancelled = true
        disposable?.dispose()
        disposable = null
    }

    /**
     * The companion parse builds a fresh M3U8 and touches no instance state, so cancel() does not
     * stop it.
     */
    companion object {
        // Playlist line patterns and url helpers shared with the new downloader's parser
        private val codec = M3u8Parser()

        /**
         * 解析M3U8
         *
         * @param inputStream 输入流
         * @return M3U8
         */
        fun parse(inputStream: InputStream): M3U8 {
            // Relative URIs below are resolved against this object's finalUrl, which this method
            // never assigns.
            val m3u8 = M3U8()
            try {
                // These flags mark tags waiting for the next URI line: extByteRange for a pending
                // EXT-X-MAP, extEncrypt for a pending EXT-X-KEY. Both are cleared once a segment
                // is built.
                var extByteRange = false
                var extEncrypt = false
                var extStreamInf = false
                val streamList = ArrayList<M3U8Stream>()

                // Key attributes from the latest EXT-X-KEY, held until the next segment line
                // consumes them.
                var method: String? = null
                var keyUri: String? = null
                var keyIV: String? = null

                var initSegmentUrl: String? = null
                var initSegmentRange: String? = null

                // segDuration comes from the last EXTINF, segSequence is the running media
                // sequence number, and segIndex is the zero-based position of the next segment.
                var segDuration = 0f
                var segSequence = 0
                var segIndex = 0
                var segDiscontinuity = false

                // Playlist-wide values, copied into the result only after the whole stream has
                // been read.
                var m3u8Version = 0
                var m3u8TargetDuration = 0f

                // InputStreamReader without a charset decodes with the platform default charset.
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {

                    // The predicate trim removes spaces and every control character, including a
                    // stray carriage return from CRLF line endings.
                    val trimmedLine = line!!.trim { it <= ' ' }
                    // Blank lines are skipped so they never become segment URLs.
                    if (trimmedLine.isEmpty()) continue

                    //标签行
                    if (trimmedLine.startsWith("#EXT")) {
                        // For a line such as "#EXTINF:9.976," the duration becomes 9.976 when the
                        // codec pattern matches; a missing or non-numeric value gives 0.
                        if (trimmedLine.startsWith("#EXTINF")) { //extInf
                            segDuration =
                                codec.findSingleGroup(trimmedLine, codec.REGEX_MEDIA_DURATION)
                                    ?.toFloatOrNull() ?: 0f
                            continue
                        } else if (trimmedLine.startsWith(
                                "#EXT-X-I-FRAME-STREAM-INF"
                            )
                        ) { // hls iframe url
                            // Only the flag is cleared on this line. Its own attributes are never
                            // read, because control returns to the loop before the stream branch.
                            extStreamInf = false
                            continue
                        } else if (trimmedLine.startsWith("#EXT-X-VERSION")) { //VERSION
                            // A missing or non-numeric version gives 0.
                            m3u8Version =
                                codec.findSingleGroup(trimmedLine, codec.REGEX_VERSION)
                                    ?.toIntOrNull() ?: 0
                            continue
                        } else if (trimmedLine.startsWith("#EXT-X-MEDIA-SEQUENCE")) { //sequence
                            // A missing or empty match keeps the previous counter; a non-numeric
                            // value resets it to 0.
                            val sequenceString =
                                codec.findSingleGroup(trimmedLine, codec.REGEX_MEDIA_SEQUENCE)
                            if (!sequenceString.isNullOrEmpty()) {
                                segSequence =
                                    sequenceString.toIntOrNull() ?: 0
                            }
                            continue
                        } else if (trimmedLine.startsWith("#EXT-X-TARGETDURATION")) { //保守估计目标参数
                            // Parsed like the sequence: an empty match keeps 0 or the earlier
                            // value, a non-number gives 0.
                            val targetDuration =
                                codec.findSingleGroup(trimmedLine, codec.REGEX_TARGET_DURATION)
                            if (!targetDuration.isNullOrEmpty()) {
                                m3u8TargetDuration =
                                    targetDuration.toFloatOrNull() ?: 0f
                            }
                            continue
                        } else if (trimmedLine.startsWith("#EXT-X-STREAM-INF") || extStreamInf) {
                            // One stream object is added per variant tag even without BANDWIDTH,
                            // so the URI line that follows still has an entry to attach to.
                            val m3u8Stream = M3U8Stream()
                            if (trimmedLine.contains("BANDWIDTH=")) {
                                // The tag prefix is removed and attributes are split on commas, so
                                // "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720" yields
                                // the pairs BANDWIDTH/1280000 and RESOLUTION/1280x720.
                                val streamInfo =
                                    trimmedLine.replace("#EXT-X-STREAM-INF:", "")
                                        .split(",").dropLastWhile { it.isEmpty() }
                                for (stringStreamInfo in streamInfo) {
                                    val valueSplit =
                                        stringStreamInfo.split("=")
                                            .dropLastWhile { it.isEmpty() }
                                    // Pieces with no "=" are skipped, and the value is only the
                                    // text between the first and second "=".
                                    if (valueSplit.size > 1) {
                                        val name = valueSplit[0].trim { it <= ' ' }
                                        val value = valueSplit[1]
                                        if (name.equals("BANDWIDTH", ignoreCase = true)) {
                                            // toInt throws on a non-integer value; the outer catch
                                            // then records the message and leaves success false
                                            // for the whole playlist.
                                            m3u8Stream.peakBitrate = value.toInt()
                                        } else if (name.equals("AVERAGE-BANDWIDTH", true)) {
                                            m3u8Stream.averageBitrate = value.toInt()
                                        } else if (name.equals("CODECS", true)) {
                                            m3u8Stream.codecs = value
                                        } else if (name.equals("RESOLUTION", true)) {
                                            // "1280x720" gives width 1280 and height 720. A value
                                            // with no "x" makes resolution[1] throw, which ends
                                            // the parse through the outer catch.
                                            val resolution = value.split("x")
                                            m3u8Stream.width = resolution[0].toIntOrNull() ?: -1
                                            m3u8Stream.height = resolution[1].toIntOrNull() ?: -1

                                            // A zero or negative dimension on either side sets
                                            // both to -1, so a stream never keeps only one valid
                                            // size.
                                            if (m3u8Stream.width > 0 && m3u8Stream.height > 0) {
                                            } else {
                                                //设置默认宽高
                                                m3u8Stream.width = -1
                                                m3u8Stream.height = -1
                                            }
                                        } else if (name.equals("FRAME-RATE", true)) {
                                            m3u8Stream.frameRate = value.toFloat()
                                        } else if (name.equals("VIDEO", true)) {
                                            m3u8Stream.videoGroupId = value
                                        } else if (name.equals("AUDIO", true)) {
                                            m3u8Stream.audioGroupId = value
                                        } else if (extStreamInf && name.equals("URI", true)) {
                                            m3u8Stream.url = value
                                        }
                                    }
                                }
                            }
                            // Once this list is non-empty, every later URI line is treated as a
                            // stream URL and no more segments are created.
                            streamList.add(m3u8Stream)
                        } else if (trimmedLine.startsWith("#EXT-X-DISCONTINUITY")) { //EXT-X-DISCONTINUITY
                            // Applies only to the next segment; the flag is cleared after that
                            // segment is built.
                            segDiscontinuity = true
                        } else if (trimmedLine.startsWith("#EXT-X-ENDLIST")) { //Endlist
                        } else if (trimmedLine.startsWith("#EXT-X-KEY")) { //extEncrypt
                            // With METHOD=NONE nothing more is read. A URI is resolved only for
                            // AES-128 with KEYFORMAT absent or "identity"; for other methods
                            // keyUri stays as it was, which is null after any segment line.
                            extEncrypt = true
                            method = codec.findGroup(trimmedLine, codec.REGEX_METHOD)
                            val keyFormat = codec.findGroup(trimmedLine, codec.REGEX_KEYFORMAT)
                            if ("NONE" != method) {
                                keyIV = codec.findGroup(trimmedLine, codec.REGEX_IV)
                                if ("identity" == keyFormat || keyFormat == null) {
                                    if ("AES-128" == method) {
                                        val parKey = codec.findSingleGroup(trimmedLine, codec.REGEX_URI)
                                        if (parKey != null) {
                                            keyUri = codec.resolveUrl(m3u8.finalUrl, parKey)
                                        }
                                    }
                                }
                            }
                        } else if (trimmedLine.startsWith("#EXT-X-MAP")) {
                            //初始化信息
                            val mapUrl = codec.findSingleGroup(trimmedLine, codec.REGEX_URI)
                            // EXT-X-MAP without a URI is ignored; BYTERANGE is optional and may
                            // stay null.
                            if (mapUrl != null) {
                                initSegmentUrl = codec.resolveUrl(m3u8.finalUrl, mapUrl)
                                initSegmentRange =
                                    codec.findGroup(trimmedLine, codec.REGEX_ATTR_BYTERANGE)
                                extByteRange = true
                            }
                        }
                        // Every tag line ends here, so only non-tag lines reach the segment and
                        // stream handling below.
                        continue
                    }

                    //处理需要下载的内容
                    if (streamList.isEmpty()) {
                        // Segments are built only while no variant tag has been seen, that is, for
                        // a media playlist.
                        val m3u8Ts = M3U8Seg()
                        m3u8Ts.parentUrl = m3u8.finalUrl
                        var ts = codec.resolveUrl(m3u8.finalUrl, trimmedLine)
                        // start is the index before the increment, so the first segment gets 0.
                        val start = segIndex++
                        m3u8Ts.initTsAttributes(
                            ts, segDuration, start, segSequence, segDiscontinuity
                        )
                        // Because the flags are reset below, each KEY or MAP tag reaches only the
                        // single segment right after it.
                        if (extEncrypt) { //EXT-X-KEY
                            m3u8Ts.setKeyConfig(method, keyUri, keyIV)
                        }
                        if (extByteRange) { //initSegment
                            m3u8Ts.setInitSegmentInfo(initSegmentUrl, initSegmentRange)
                        }
                        segDuration = 0f
                        // The sequence counter starts at the EXT-X-MEDIA-SEQUENCE value and grows
                        // by one per segment. For example, MEDIA-SEQUENCE:10 followed by three
                        // segments gives them 10, 11 and 12, and 10 is stored in m3u8.sequence.
                        segSequence++
                        method = null
                        segDiscontinuity = false
                        initSegmentUrl = null
                        initSegmentRange = null
                        keyUri = null
                        keyIV = null
                        extByteRange = false
                        extEncrypt = false
                        m3u8.addTs(m3u8Ts)
                    } else {
                        //是流的情况
                        val m3u8Stream = streamList[streamList.size - 1]
                        if (!extStreamInf) {
                            m3u8Stream.url = codec.resolveUrl(m3u8.finalUrl, trimmedLine)
                        }
                    }
                }
                m3u8.streams = streamList
                m3u8.targetDuration = m3u8TargetDuration
                m3u8.version = m3u8Version
                // Subtracting the number of segments recovers the first sequence number; with
                // MEDIA-SEQUENCE:10 and no segments the result is also 10.
                m3u8.sequence = segSequence - segIndex
                // Reached only when every line was read without an exception; any failure leaves
                // success false.
                m3u8.success = true

            } catch (e: Exception) {
                // The exception is kept as the result's error message instead of being rethrown,
                // so callers must check success.
                e.printStackTrace()
                m3u8.setErrorMessage(e.message)
            } finally {
                // The input stream is closed on every path, so a caller cannot read it again after
                // this call.
                inputStream.closeQuietly()
            }
            return m3u8
        }
    }

    /**
     * url是否是文件的有效性
     *
     * @param url url
     * @param fileName fileName
     * @return boolean
     */
    private fun isFileValid(url: String, fileName: String): Boolean {
        // The directory and name are joined with the platform separator; a missing path, a
        // directory or a file of 100 bytes or less all count as invalid.
        val filePath = url + File.separator + fileName
        val file = File(filePath)
        return file.exists() && file.isFile && file.length() > 100 // 100 bytes
    }

    /**
     * 解开m3u8，把key写到本地，重新写一个本地的m3u8
     *
     * @return 是否成功
     */
    private fun writeProxyM3u8(): Boolean {
        // Without a proxy path nothing is written and the caller gets false with an error message
        // on the M3U8.
        val proxyFile = DownloadPaths.getProxyM3u8Path(entity.fileDirPath)
        if (proxyFile.isNullOrEmpty()) {
            entity.m3u8?.setErrorMessage("代理M3U文件创建出错！")
            return false
        }

        // Checked before any network or file work so a cancelled task does no key downloads.
        if (cancelled) {
            return false
        }

        //生成本地M3U8文件
        val proxyContent = StringBuilder()
        // The header repeats version, first sequence number and target duration taken from the
        // parsed playlist.
        proxyContent.append("#EXTM3U").append("\n")
        proxyContent.append("#EXT-X-VERSION:").append(entity.m3u8?.version).append("\n")
        proxyContent.append("#EXT-X-MEDIA-SEQUENCE:").append(entity.m3u8?.sequence).append("\n")
        proxyContent.append("#EXT-X-TARGETDURATION:").append(entity.m3u8?.targetDuration)
            .append("\n")

        // This path is used only to find the directory where keys are stored.
        val m3u8Path = DownloadPaths.getOblezaFilePath(entity.fileName)
        val tsPath = DownloadPaths.getTsListDirPath(entity.fileDirPath)

        // A null tsList makes the !! throw; inside Observable.create such a throw is delivered to
        // the error handler.
        for (m3u8Ts in entity.m3u8?.tsList!!) {
            // Breaking on cancel still appends the end tag, writes the partial file and returns
            // true; parseUrl's next cancelled check then completes without a result.
            if (cancelled) break
            // The init segment is written as a local path, with BYTERANGE added only when the
            // segment has one.
            if (m3u8Ts.hasInitSegment) {
                var initUri = DownloadPaths.buildTsFilePath(tsPath, m3u8Ts.initSegmentName)
                val attr = if (m3u8Ts.segmentByteRange != null) {
                    "URI=\"$initUri\",BYTERANGE=\"${m3u8Ts.segmentByteRange}\""
                } else {
                    "URI=\"$initUri\""
                }
                proxyContent.append("#EXT-X-MAP:$attr").append("\n")
            }

            // Each keyed segment triggers its own synchronous download, even when several segments
            // share one key URI; the file named by localKeyUri is overwritten each time.
            if (m3u8Ts.hasKey && m3u8Ts.method != null && m3u8Ts.keyUri != null) {
                val keysDir = DownloadPaths.getKeysDirPath(m3u8Path)
                val localKeyFile = File(keysDir, m3u8Ts.localKeyUri)
                val keyAttr = "METHOD=${m3u8Ts.method},URI=\"${m3u8Ts.keyUri}\""

                // The key request carries the entity's headers; a missing response or body fails
                // the whole proxy step.
                val response = HttpClientUtils.requestUrl(m3u8Ts.keyUri!!, entity.header)
                val source = response?.body?.byteStream()
                if (source == null) {
                    response?.closeQuietly()
                    entity.m3u8?.setErrorMessage("Key文件下载出错！")
                    return false
                }
                //写本地key文件
                FileUtils.createOrExistsFile(localKeyFile)
                val outputStream = DataOutputStream(FileOutputStream(localKeyFile))
                try {
                    val buffer = ByteArray(4096)
                    var len: Int
                    // read returns -1 at end of stream, so the loop stops there; both streams are
                    // closed even when writing throws.
                    while (source.read(buffer).also { len = it } > 0) {
                        outputStream.write(buffer, 0, len)
                    }
                } finally {
                    CloseUtils.closeIOQuietly(outputStream, source)
                }
                // The local playlist points at the key file on disk, and the IV is copied exactly
                // as parsed, without quotes.
                val localAttr = if (m3u8Ts.keyIV != null) {
                    "METHOD=${m3u8Ts.method},URI=\"${localKeyFile.absolutePath}\",IV=${m3u8Ts.keyIV}"
                } else {
                    "METHOD=${m3u8Ts.method},URI=\"${localKeyFile.absolutePath}\""
                }
                proxyContent.append("#EXT-X-KEY:$localAttr").append("\n")
            }

            if (cancelled) break
            // The discontinuity tag goes before the segment's EXTINF so it applies to that
            // segment.
            if (m3u8Ts.hasDiscontinuity) {
                proxyContent.append("#EXT-X-DISCONTINUITY").append("\n")
            }

            // Each entry is the parsed duration followed by the local path built from the
            // segment's index name.
            proxyContent.append("#EXTINF:").append(m3u8Ts.duration).append(",\n")
            val fileName = m3u8Ts.indexName
            val localPath = DownloadPaths.buildTsFilePath(tsPath, fileName)
            proxyContent.append(localPath).append("\n")
        }

        // The end tag is always written, so the local playlist describes a complete list;
        // writeText replaces any earlier file.
        proxyContent.append("#EXT-X-ENDLIST")
        File(proxyFile).writeText(proxyContent.toString())
        return true
    }

    /**
     * 解析
     */
    fun parse(callback: M3u8ParseListener) {

        //判断本地已经有含有M3U8文件了
        if (entity.m3u8 != null && entity.m3u8?.tsList?.isNotEmpty() == true) {
            val isM3U8 = entity.m3u8?.isM3U8 ?: false
            // A non-playlist result needs no proxy file and is returned as is.
            if (!isM3U8) { //(MP4文件)
                callback.onSuccess(entity.m3u8)
                return
            }
            //判断代理文件是否创建了
            val proxyStr = entity.fileDirPath + File.separator + "Proxy"
            // A cached playlist is reused only when its proxy file exists and is larger than 100
            // bytes.
            if (isFileValid(proxyStr, "proxy.m3u8")) {
                callback.onSuccess(entity.m3u8)
                return
            }
            // Otherwise the proxy directory is deleted and the cached result dropped, so the
            // playlist is fetched and parsed again.
            FileUtils.delete(proxyStr)
            //删除缓存信息，重新生成m3u8文件
            entity.m3u8?.tsList?.clear()
            entity.m3u8?.tsList = null
            entity.m3u8 = null
        }

        // A fresh result with success false is stored before the URL check, so even a rejected URL
        // leaves entity.m3u8 set.
        entity.m3u8 = M3U8(entity.url)
        entity.m3u8?.success = false
        entity.m3u8?.videoName = entity.fileName

        // URLUtil.isNetworkUrl accepts only http and https URLs.
        if (!URLUtil.isNetworkUrl(entity.url)) {
            callback.onError("Cannot parse the request resource's schema!")
            return
        }
        parseUrl(entity.url, callback)
    }

    /**
     * 解析url
     *
     * @param url url
     * @param callback callback
     */
    private fun parseUrl(url: String, callback: M3u8ParseListener) {
        // Any request still running from an earlier call is dropped before a new one starts.
        disposable?.dispose()
        disposable = Observable.create<M3U8> { emitter ->
            val response = HttpClientUtils.requestUrl(url, entity.header)
            if (response == null) {
                if (!emitter.isDisposed) {
                    emitter.onError(NullPointerException("下载文件请求出错"))
                }
                return@create
            }
            // OkHttp's response.request is the request after redirects, so finalUrl is where the
            // content was actually served from.
            val finalUrl = response.request.url.toUrl().toString()
            if (finalUrl.isEmpty()) {
                response.closeQuietly()
                if (!emitter.isDisposed) {
                    emitter.onError(NullPointerException("finalUrl is null or empty!"))
                }
                return@create
            }

            // This URL becomes the base for resolving relative URIs in parseM3u8.
            entity.m3u8?.finalUrl = finalUrl
            val contentType = response.body?.contentType()?.toString() ?: ""

            // A URL containing "m3u8" in any case, such as ".../index.M3U8?t=1", or a playlist
            // content type selects the playlist path.
            entity.m3u8?.let { m3u8 ->
                m3u8.isM3U8 = (m3u8.finalUrl?.contains("m3u8", ignoreCase = true) == true) ||
                    codec.isM3u8ContentType(contentType)
            }

            //m3u8文件类型
            if (entity.m3u8?.isM3U8 == true) {
                val inputStream = response.body?.byteStream()
                if (inputStream == null) {
                    if (!emitter.isDisposed) {
                        emitter.onError(NullPointerException("M3U8解析失败！"))
                    }
                    return@create
                }
                if (cancelled) {
                    response.closeQuietly()
                    if (!emitter.isDisposed) {
                        emitter.onComplete()
                    }
                    return@create
                }
                // Reset so that only a complete parseM3u8 run can mark this attempt successful.
                entity.m3u8?.success = false
                parseM3u8(inputStream)
                if (entity.m3u8?.success != true) {
                    response.closeQuietly()
                    if (!emitter.isDisposed) {
                        emitter.onError(NullPointerException(entity.m3u8?.errorMsg))
                    }
                    return@create
                }
                // A variant list is emitted with errorCode -998 before any proxy is written; the
                // subscriber then requests one of its streams.
                if (entity.m3u8?.streams != null && entity.m3u8?.streams?.isNotEmpty() == true) {
                    //可能有二级请求的下载地址
                    if (!emitter.isDisposed) {
                        // The code stays -998 on the next pass, but the subscriber also requires a
                        // non-empty stream list, so a media playlist found there falls through to
                        // the normal checks.
                        entity.m3u8?.errorCode = -998
                        emitter.onNext(entity.m3u8!!)
                    }
                    return@create
                }
                // A cancel during parsing completes the stream with no item, so no callback runs.
                if (cancelled) {
                    if (!emitter.isDisposed) {
                        emitter.onComplete()
                    }
                    return@create
                }
                //生成代理m3u8
                if (!writeProxyM3u8()) {
                    if (!emitter.isDisposed) {
                        emitter.onError(NullPointerException(entity.m3u8?.errorMsg))
                    }
                    return@create
                }
            } else {
                //MP4文件的处理 也需要多线程下载
                val fileSize = response.body?.contentLength() ?: 0L
                if (fileSize <= 0L) {
                    response.closeQuietly()
                    if (!emitter.isDisposed) {
                        emitter.onError(NullPointerException("MP4文件大小获取出错！"))
                    }
                    return@create
                }
                //切割文件下载
                val block = fileSize / DownloadParams.INSTANCE.maxThreadNumber
                for (i in 0 until DownloadParams.INSTANCE.maxThreadNumber) {
                    val startIndex = i * block
                    var endIndex = (i + 1) * block - 1
                    if (i == DownloadParams.INSTANCE.maxThreadNumber - 1) {
                        endIndex = fileSize - 1
                    }
                    val m3u8Ts = M3U8Seg().apply {
                        this.url = entity.m3u8?.finalUrl
                        // Every block records the full content length, not its own range size.
                        this.tsSize = response.body?.contentLength() ?: 0L
                        this.mp4StartIndex = startIndex
                        this.mp4EndIndex = endIndex
                    }
                    entity.m3u8?.tsList?.add(m3u8Ts)
                }
            }
            // The body is closed before emitting; for playlists the stream was already closed by
            // parseM3u8.
            response.closeQuietly()
            entity.m3u8?.success = true
            if (cancelled) {
                if (!emitter.isDisposed) {
                    emitter.onComplete()
                }
                return@create
            }
            // Only onNext is sent on success, without onComplete.
            emitter.onNext(entity.m3u8!!)
        }
            .timeout(15, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ m3u8 ->
                if (cancelled) {
                    return@subscribe
                }
                // With no result the code defaults to -1, which matches neither retry case.
                val errorCode = entity.m3u8?.errorCode ?: -1
                //重新请求
                if (errorCode == -999) {
                    // A code of -999 repeats the same request through a new subscription.
                    parseUrl(url, callback)
                    return@subscribe
                } else if (errorCode == -998
                    && entity.m3u8?.streams != null
                    && entity.m3u8?.streams?.isNotEmpty() == true
                ) {
                    Log.d("MyM3U8", "有二级请求列表")
                    //对一级列表排序
                    entity.m3u8?.streams?.sort()
                    parseUrl(entity.m3u8?.streams?.last()?.url!!, callback)
                    return@subscribe
                }

                // A failed parse clears the cached result so the next parse() starts from scratch.
                if (entity.m3u8?.success == false) {
                    entity.m3u8?.tsList?.clear()
                    entity.m3u8?.tsList = null
                    entity.m3u8 = null
                    callback.onError("解析地址出错，请稍后重试！")
                    return@subscribe
                }
                // A successful parse with no pieces is treated the same as a failure.
                if (entity.m3u8?.tsList?.isEmpty() == true) {
                    entity.m3u8?.tsList?.clear()
                    entity.m3u8?.tsList = null
                    entity.m3u8 = null
                    callback.onError("解析地址出错，请稍后重试！")
                    return@subscribe
                }
                callback.onSuccess(entity.m3u8)
            }, { e ->
                if (cancelled) {
                    return@subscribe
                }
                // The errors created above carry their text in message, not cause, so for them the
                // generic text below is shown.
                e.printStackTrace()
                val errorMsg = if (e is TimeoutException) {
                    "解析地址超时！"
                } else {
                    e.cause?.message ?: "解析地址出错，请稍后重试！"
                }

                // Every error also drops the cached result, so the next parse() requests the URL
                // again.
                entity.m3u8?.tsList?.clear()
                entity.m3u8?.tsList = null
                entity.m3u8 = null
                callback.onError(errorMsg)
            })
    }

    /**
     * 解析m3u8
     *
     * @param inputStream 输入流
     */
    private fun parseM3u8(inputStream: InputStream) {
        // Works like the companion parse, but reads the base URL from entity.m3u8, writes into it,
        // and stops on cancel.
        try {
            var extByteRange = false
            var extEncrypt = false
            var extStreamInf = false
            val streamList = ArrayList<M3U8Stream>()

            var method: String? = null
            var keyUri: String? = null
            var keyIV: String? = null

            var initSegmentUrl: String? = null
            var initSegmentRange: String? = null

            var segDuration = 0f
            var segSequence = 0

            var segIndex = 0
            var segDiscontinuity = false

            var m3u8Version = 0
            var m3u8TargetDuration = 0f

            // Returning inside try still runs finally, so the stream is closed and success stays
            // false.
            if (cancelled) return
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                // Breaking out still runs the assignments after the loop, so a cancelled read is
                // marked successful with the segments found so far.
                if (cancelled) break

                val trimmedLine = line!!.trim { it <= ' ' }
                if (trimmedLine.isEmpty()) continue

                //标签行
                if (trimmedLine.startsWith("#EXT")) {
                    if (trimmedLine.startsWith("#EXTINF")) { //extInf
                        segDuration =
                            codec.findSingleGroup(trimmedLine, codec.REGEX_MEDIA_DURATION)
                                ?.toFloatOrNull() ?: 0f
                        continue
                    } else if (trimmedLine.startsWith(
                            "#EXT-X-I-FRAME-STREAM-INF"
                        )
                    ) { // hls iframe url
                        extStreamInf = false
                        continue
                    } else if (trimmedLine.startsWith("#EXT-X-VERSION")) { //VERSION
                        m3u8Version =
                            codec.findSingleGroup(trimmedLine, codec.REGEX_VERSION)
                                ?.toIntOrNull() ?: 0
                        continue
                    } else if (trimmedLine.startsWith("#EXT-X-MEDIA-SEQUENCE")) { //sequence
                        val sequenceString =
                            codec.findSingleGroup(trimmedLine, codec.REGEX_MEDIA_SEQUENCE)
                        if (!sequenceString.isNullOrEmpty()) {
                            segSequence = sequenceString.toIntOrNull() ?: 0
                        }
                        continue
                    } else if (trimmedLine.startsWith("#EXT-X-TARGETDURATION")) { //保守估计目标参数
                        val targetDuration =
                            codec.findSingleGroup(trimmedLine, codec.REGEX_TARGET_DURATION)
                        if (!targetDuration.isNullOrEmpty()) {
                            m3u8TargetDuration =
                                targetDuration.toFloatOrNull() ?: 0f
                        }
                        continue
                    } else if (trimmedLine.startsWith("#EXT-X-STREAM-INF") || extStreamInf) {
                        val m3u8Stream = M3U8Stream()
                        if (trimmedLine.contains("BANDWIDTH=")) {
                            val streamInfo =
                                trimmedLine.replace("#EXT-X-STREAM-INF:", "")
                                    .split(",").dropLastWhile { it.isEmpty() }
                            for (stringStreamInfo in streamInfo) {
                                val valueSplit =
                                    stringStreamInfo.split("=")
                                        .dropLastWhile { it.isEmpty() }
                                if (valueSplit.size > 1) {
                                    val name = valueSplit[0].trim { it <= ' ' }
                                    val value = valueSplit[1]
                                    if (name.equals("BANDWIDTH", ignoreCase = true)) {
                                        m3u8Stream.peakBitrate = value.toInt()
                                    } else if (name.equals("AVERAGE-BANDWIDTH", true)) {
                                        m3u8Stream.averageBitrate = value.toInt()
                                    } else if (name.equals("CODECS", true)) {
                                        m3u8Stream.codecs = value
                                    } else if (name.equals("RESOLUTION", true)) {
                                        val resolution = value.split("x")
                                        m3u8Stream.width = resolution[0].toIntOrNull() ?: -1
                                        m3u8Stream.height = resolution[1].toIntOrNull() ?: -1

                                        if (m3u8Stream.width > 0 && m3u8Stream.height > 0) {
                                        } else {
                                            //设置默认宽高
                                            m3u8Stream.width = -1
                                            m3u8Stream.height = -1
                                        }
                                    } else if (name.equals("FRAME-RATE", true)) {
                                        m3u8Stream.frameRate = value.toFloat()
                                    } else if (name.equals("VIDEO", true)) {
                                        m3u8Stream.videoGroupId = value
                                    } else if (name.equals("AUDIO", true)) {
                                        m3u8Stream.audioGroupId = value
                                    } else if (extStreamInf && name.equals("URI", true)) {
                                        m3u8Stream.url = value
                                    }
                                }
                            }
                        }
                        streamList.add(m3u8Stream)
                    } else if (trimmedLine.startsWith("#EXT-X-DISCONTINUITY")) { //EXT-X-DISCONTINUITY
                        segDiscontinuity = true
                    } else if (trimmedLine.startsWith("#EXT-X-ENDLIST")) { //Endlist
                    } else if (trimmedLine.startsWith("#EXT-X-KEY")) { //extEncrypt
                        extEncrypt = true
                        method = codec.findGroup(trimmedLine, codec.REGEX_METHOD)
                        val keyFormat = codec.findGroup(trimmedLine, codec.REGEX_KEYFORMAT)
                        // Each key tag clears the previous URI and IV first, so a later
                        // METHOD=NONE or non-AES-128 key leaves both null.
                        keyUri = null
                        keyIV = null
                        if ("NONE" != method) {
                            keyIV = codec.findGroup(trimmedLine, codec.REGEX_IV)
                            if ("identity" == keyFormat || keyFormat == null) {
                                if ("AES-128" == method) {
                                    val parKey = codec.findSingleGroup(trimmedLine, codec.REGEX_URI)
                                    if (parKey != null) {
                                        // Resolved against the URL after redirects stored by
                                        // parseUrl.
                                        keyUri = codec.resolveUrl(entity.m3u8?.finalUrl, parKey)
                                    }
                                }
                            }
                        }
                    } else if (trimmedLine.startsWith("#EXT-X-MAP")) {
                        //初始化信息
                        val mapUrl = codec.findSingleGroup(trimmedLine, codec.REGEX_URI)
                        if (mapUrl != null) {
                            initSegmentUrl = codec.resolveUrl(entity.m3u8?.finalUrl, mapUrl)
                            initSegmentRange =
                                codec.findGroup(trimmedLine, codec.REGEX_ATTR_BYTERANGE)

                            extByteRange = true
                        }
                    }
                    continue
                }

                if (cancelled) break

                //处理需要下载的内容
                if (streamList.isEmpty()) {
                    // This second check stops segment creation if cancel happens between the
                    // checks above and this point.
                    if (!cancelled) {
                        val m3u8Ts = M3U8Seg()
                        m3u8Ts.parentUrl = entity.m3u8?.finalUrl
                        var ts = codec.resolveUrl(entity.m3u8?.finalUrl, trimmedLine)
                        val start = segIndex++
                        m3u8Ts.initTsAttributes(
                            ts, segDuration, start, segSequence, segDiscontinuity
                        )
                        if (extEncrypt) { //EXT-X-KEY
                            m3u8Ts.setKeyConfig(method, keyUri, keyIV)
                        }
                        if (extByteRange) { //initSegment
                            m3u8Ts.setInitSegmentInfo(initSegmentUrl, initSegmentRange)
                        }
                        segDuration = 0f
                        // Same counting as the companion parser. MEDIA-SEQUENCE:10 and three
                        // segments leave 13; the starting value is stored below for
                        // EXT-X-MEDIA-SEQUENCE.
                        segSequence++
                        method = null
                        segDiscontinuity = false
                        initSegmentUrl = null
                        initSegmentRange = null
                        keyUri = null
                        keyIV = null
                        extByteRange = false
                        extEncrypt = false
                        // Appended straight to the shared result, so pieces added before a cancel
                        // remain in the list.
                        entity.m3u8?.addTs(m3u8Ts)
                    } else {
                        break
                    }
                } else {
                    //是流的情况
                    val m3u8Stream = streamList[streamList.size - 1]
                    if (!extStreamInf) {
                        m3u8Stream.url = codec.resolveUrl(entity.m3u8?.finalUrl, trimmedLine)
                    }
                }
            }
            // Results go to entity.m3u8; if that field has become null, these safe calls change
            // nothing yet success is not recorded.
            entity.m3u8?.streams = streamList
            entity.m3u8?.targetDuration = m3u8TargetDuration
            entity.m3u8?.version = m3u8Version
            entity.m3u8?.sequence = segSequence - segIndex
            entity.m3u8?.success = true
        } catch (e: Exception) {
            e.printStackTrace()
            // The message is stored for parseUrl, which sends it to the error handler.
            entity.m3u8?.setErrorMessage(e.message)
        } finally {
            // The input stream is closed on every path; parseUrl still closes the response
            // separately.
            inputStream.closeQuietly()
        }
    }
}
