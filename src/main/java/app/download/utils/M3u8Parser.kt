/*
 * Turns an HLS playlist URL into an M3u8Playlist for downloading. parseUrl fetches the URL on an
 * RxJava IO thread and treats a non-playlist response as a single file. Otherwise it passes the
 * body to parseAndLocalize, which builds variants or segments and writes a local playlist pointing
 * at downloaded segment and key paths. A result with variants makes parseUrl run again on the
 * highest-bandwidth variant that has a URL. A volatile cancelled flag, set by cancel along with
 * disposing the stored subscription, is checked between stages so cancelled work ends without
 * callbacks.
 */
package app.download.utils

import okhttp3.internal.closeQuietly
import download.listener.ParseCallback
import m3u8.M3u8Playlist
import m3u8.M3u8Segment
import m3u8.M3u8Variant
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import android.text.TextUtils
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.regex.Pattern

/**
 *  M3U8解析器
 */
class M3u8Parser {

    /**
     * Suffixes tested case-insensitively by isM3u8ContentType; because application/octet-stream is
     * included, a generic binary response is parsed as a playlist instead of being taken as a
     * single file.
     */
    private val mimeTypeVndApple = "vnd.apple.mpegurl"
    private val mimeTypeXMpegurl = "application/x-mpegurl"
    private val mimeTypeBroken = "applicationnd.apple.mpegurl"

    private val mimeTypeVndFull = "application/vnd.apple.mpegurl"
    private val mimeTypeOctetStream = "application/octet-stream"
    private val mimeTypeVndMixedCase = "application/vnd.apple.mpegURL"

    /**
     * Inside the brackets the period and asterisk are literal, so the capture stops at a comma,
     * period or asterisk: IV=0x1F,KEYFORMAT="identity" yields 0x1F.
     */
    val REGEX_IV = Pattern.compile("IV=([^,.*]+)")
    /**
     * The lazy match captures up to the first closing quote, so URI="key/a.key",IV=0x1F yields
     * key/a.key without the quotes.
     */
    val REGEX_URI = Pattern.compile("URI=\"(.+?)\"")
    val REGEX_VERSION = Pattern.compile("#EXT-X-VERSION:(\\d+)\\b")
    val REGEX_KEYFORMAT = Pattern.compile("KEYFORMAT=\"(.+?)\"")
    val REGEX_MEDIA_SEQUENCE = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:(\\d+)\\b")
    /**
     * Matches only the quoted form BYTERANGE="length@offset", with the offset optional, and
     * captures the value without quotes.
     */
    val REGEX_ATTR_BYTERANGE = Pattern.compile("BYTERANGE=\"(\\d+(?:@\\d+)?)\\b\"")
    /**
     * Captures digits and dots after #EXTINF:, so #EXTINF:9.009, yields 9.009.
     */
    val REGEX_MEDIA_DURATION = Pattern.compile("#EXTINF:([\\d.]+)\\b")
    val REGEX_TARGET_DURATION = Pattern.compile("#EXT-X-TARGETDURATION:(\\d+)\\b")
    /**
     * The trailing whitespace and comma-or-end check forces backtracking past the shorter
     * SAMPLE-AES alternative, so METHOD=SAMPLE-AES-CTR, captures SAMPLE-AES-CTR. The pattern has
     * two groups, so it has to be read with findGroup rather than findSingleGroup.
     */
    val REGEX_METHOD =
        Pattern.compile("METHOD=(NONE|AES-128|SAMPLE-AES|SAMPLE-AES-CTR|SAMPLE-AES-CENC)\\s*(,|$)")

    /**
     * Subscription of the most recent parseUrl call; the recursive call for a variant overwrites
     * it, so cancel disposes only the latest chain.
     */
    private var disposable: Disposable? = null

    /**
     * 是否已取消(无法恢复)
     */
    @Volatile
    private var cancelled = false

    /**
     * 取消解析：设置取消状态并释放订阅
     */
    fun cancel() {
        // The flag is set before disposing so that code already running on the IO thread, which
        // checks cancelled as well as emitter.isDisposed, stops. No method clears the flag, so a
        // cancelled parser stays unusable.
        cancelled = true
        disposable?.dispose()
        disposable = null
    }

    @Synchronized
    fun tryLoadCache(
        parseUrl: M3u8Playlist?,
        storagePath: String?,
        headers: Map<String, String>? = null
    ): Boolean {
        return false
    }

    /**
     * 获取文件夹路径
     * eg: 输入 abc.com/get/index.m3u8 返回 abc.com/get/
     */
    fun baseDirectory(url: String?): String {
        // Null or empty input gives an empty string; input without a slash is returned unchanged.
        if (TextUtils.isEmpty(url)) {
            return ""
        }
        var urlStr = url
        // The cut keeps the last slash so resolveUrl can append a relative name directly.
        val index = urlStr!!.lastIndexOf("/")
        if (index != -1) {
            urlStr = urlStr.substring(0, index + 1)
        }
        return urlStr
    }

    /**
     * 获取主目录
     * eg: 输入 http://abc.com/get/index.m3u8 返回 http://abc.com/
     * 无法解析时返回原url
     */
    private fun hostRoot(url: String?): String {
        if (TextUtils.isEmpty(url)) {
            return ""
        }
        var rootUrl = url!!
        try {
            // A malformed URL throws here; the empty catch below swallows it and the input is
            // returned as is.
            val uri = URL(url)
            val host = uri.host ?: return url
            //获取主机名在url中首次出现的位置
            val indexOfHost = url.indexOf(host)
            if (indexOfHost != -1) {
                val port = uri.port
                rootUrl = if (port != -1) { //存在端口号
                    url.substring(0, indexOfHost + host.length) + ":" + port + "/"
                } else {
                    url.substring(0, indexOfHost + host.length) + "/"
                }
            }
        } catch (e: Exception) {
        }
        return rootUrl
    }

    /**
     *  2个字符串之间的共同前缀
     */
    private fun commonPrefix(str1: String?, str2: String?): String? {
        // If either side is empty the prefix is empty, and identical strings return the first one
        // whole.
        if (TextUtils.isEmpty(str1) || TextUtils.isEmpty(str2)) {
            return ""
        }
        if (TextUtils.equals(str1, str2)) {
            return str1
        }
        var index = 0
        // Walks both strings until the first differing character or the end of the shorter one;
        // /get/index.m3u8 and /get/v/1.ts share /get/.
        while (index < str1!!.length && index < str2!!.length) {
            if (str1[index] == str2[index]) {
                index++
            } else {
                break
            }
        }
        return str1.substring(0, index)
    }

    /**
     * 根据上级url(绝对url)和当前url(可能相对url)，计算出当前url的绝对url
     */
    fun resolveUrl(basePlaylistUrl: String?, url: String?): String {
        // If either argument is empty the result is an empty string.
        if (TextUtils.isEmpty(basePlaylistUrl) || TextUtils.isEmpty(url)) {
            return ""
        }
        if (basePlaylistUrl!!.startsWith("file://") || basePlaylistUrl.startsWith("/")) {
            return if (url!!.startsWith("/") || url.contains("://")) url else baseDirectory(basePlaylistUrl) + url
        }
        val baseUrl = baseDirectory(basePlaylistUrl)
        var rootUrl = hostRoot(basePlaylistUrl)
        if (url!!.startsWith("//")) {
            return "${schemeOf(basePlaylistUrl)}:$url"
        } else if (url.startsWith("/")) {
            val commonPrefix = commonPrefix(basePath(basePlaylistUrl), url)
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length - 1)
            }
            val substring = url.substring(commonPrefix!!.length)
            return "$rootUrl$commonPrefix$substring"
        } else if (url.startsWith("http")) {
            return url
        }
        return baseUrl + url
    }

    /**
     * 解析播放列表：二级列表
     */
    fun parseMediaPlaylist(url: String?, inputStream: InputStream?): M3u8Playlist? {
        // The instance lock is held for the whole parse, so two calls of this method on one parser
        // run one after the other. The method returns null on cancellation or any exception and
        // closes inputStream in every case.
        synchronized(this) {
            if (cancelled) {
                return null
            }
            var br: BufferedReader? = null
            var isr: InputStreamReader? = null
            try {
                /**
                 *  M3u8Variant(M3u8VariantStream)
                 *  对应一级列表中配置的二级列表，播放时采用的清晰度
                 */
                val variants = ArrayList<M3u8Variant>()
                if (cancelled) {
                    return null
                }
                val playlist = M3u8Playlist(url)
                // An #EXT-X-I-FRAME-STREAM-INF tag sets this, and nothing resets it during the
                // parse. From then on URI lines no longer set variant URLs. Every tag not matched
                // by an earlier branch of the chain below, KEY and MAP included, creates a
                // variant.
                var isSegmentInit = false
                var key = false
                var keyMethod: String? = null
                var keyUri: String? = null
                var keyIV: String? = null
                var line: String? = null

                isr = InputStreamReader(inputStream)
                br = BufferedReader(isr)
                var segmentIndex = 0
                // Trimming with it <= ' ' strips spaces and control characters at both ends, so
                // CRLF files and indented lines compare correctly.
                while (br.readLine().also { line = it } != null) {
                    if (cancelled) break
                    line = line!!.trim { it <= ' ' }
                    if (line!!.isEmpty()) continue

                    // Lines not starting with #EXT are URIs. In a master playlist they belong to
                    // the variant declared by the preceding tag; otherwise each one becomes the
                    // next media segment.
                    if (!line!!.startsWith("#EXT")) {
                        if (cancelled) break
                        // Once any variant exists the file is a master playlist, and a URI line
                        // sets the URL of the latest variant, overwriting it if two URIs follow
                        // one tag.
                        if (variants.isNotEmpty()) { //子目录
                            val variant = variants[variants.size - 1]
                            if (!isSegmentInit) {
                                variant.setUrl(resolveUrl(url, line))
                            }
                        } else { //二级m3u8文件
                            // segmentIndex counts the segments added so far, so the first URI gets
                            // 0, the next 1, and so on.
                            val segment = M3u8Segment()
                            //设置每个.ts对应的url
                            segment.setUrl(
                                resolveUrl(url, line),
                                segmentIndex
                            )
                            if (key) {
                                segment.setKey(keyMethod, keyUri, keyIV)
                            }
                            if (cancelled) break
                            playlist.addSegment(segment)
                            // Key state is kept, so a key tag applies to all following segments
                            // until the next key tag.
                            segmentIndex++
                        }
                        continue
                    }

                    if (line!!.startsWith("#EXTINF")) {
                        // 分段时长
                        val str1 = findSingleGroup(line!!, REGEX_MEDIA_DURATION)
                        str1?.toFloatOrNull()
                    } else if (line!!.startsWith("#EXT-X-I-FRAME-STREAM-INF")) { // 子级m3u8的url
                        isSegmentInit = true
                    } else if (line!!.startsWith("#EXT-X-DISCONTINUITY")) { // 非连续序列标识

                    } else if (line!!.startsWith("#EXT-X-VERSION")) {
                        // 协议版本
                        val version = findSingleGroup(line!!, REGEX_VERSION)
                        version?.toIntOrNull()
                    } else if (line!!.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                        //#EXT-X-MEDIA-SEQUENCE:1287960
                        val mediaSequenceStr = findSingleGroup(line!!, REGEX_MEDIA_SEQUENCE)
                        mediaSequenceStr?.toIntOrNull()
                    } else if (line!!.startsWith("#EXT-X-TARGETDURATION")) {
                        // #EXT-X-TARGETDURATION:14  分段最大时长(秒)
                        val maxDurationStr = findSingleGroup(line!!, REGEX_TARGET_DURATION)
                        maxDurationStr?.toFloatOrNull()
                    } else if (line!!.startsWith("#EXT-X-STREAM-INF") || isSegmentInit) { //清晰度等信息
                        /**
                         * #EXT-X-STREAM-INF: 开头表示这是清晰度信息，需要存储清晰度相关信息
                         * eg: #EXT-X-STREAM-INF:BANDWIDTH=69624,CODECS="avc1.42e00a,mp4a.40.5",RESOLUTION=72x64,FRAME-RATE=12
                         * BANDWIDTH 带宽大小
                         * RESOLUTION 分辨率
                         */
                        val variant = M3u8Variant() // 清晰度信息
                        // A stream tag without BANDWIDTH= still adds an empty variant. Quoted
                        // values containing commas are split apart: CODECS="avc1.42e00a,mp4a.40.5"
                        // leaves a piece mp4a.40.5" with no equals sign, which the size check
                        // skips.
                        if (line!!.contains("BANDWIDTH=")) {
                            val variantAttrs = line!!.replace("#EXT-X-STREAM-INF:", "")
                            val splitVariantAttrs: Array<String> =
                                Regex(",").split(variantAttrs, 0).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()

                            for (keyValue in splitVariantAttrs) {
                                val property =
                                    Regex("=")
                                        .split(keyValue, 0)
                                        .dropLastWhile { it.isEmpty() }
                                        .toTypedArray()
                                if (property.size > 1) {
                                    val trim = property[0].trim { it <= ' ' }
                                    val protertyValue = property[1]
                                    if (trim.equals("AVERAGE-BANDWIDTH", ignoreCase = true)) {
                                        // toInt throws NumberFormatException on a non-integer
                                        // value, and the outer catch then makes the whole parse
                                        // return null.
                                        variant.setAverageBandwidth(protertyValue.toInt())
                                    } else if (trim.equals("BANDWIDTH", ignoreCase = true)) {
                                        variant.setBandwidth(protertyValue.toInt())
                                    } else if (isSegmentInit && trim.equals("URI", ignoreCase = true)) {
                                        variant.setUrl(protertyValue)
                                    }
                                }
                            }
                        }
                        variants.add(variant)
                    } else if (line!!.startsWith("#EXT-X-KEY")) {
                        // 如：#EXT-X-KEY:METHOD=AES-128,URI="key/WO1770.key",IV=0x00000000000000000000000000001397
                        val method = findGroup(line!!, REGEX_METHOD)
                        keyMethod = method
                        keyUri = null
                        keyIV = null

                        val keyformat = findGroup(line!!, REGEX_KEYFORMAT)
                        // METHOD=NONE still sets key, so later segments receive method NONE with a
                        // null URI and IV.
                        if ("NONE" == method) {
                            key = true
                        } else {
                            keyIV = findGroup(line!!, REGEX_IV)

                            // A URI is resolved only for AES-128 with no KEYFORMAT or the identity
                            // format; other methods keep a null keyUri.
                            if (keyformat == null || keyformat == "identity") {
                                // Assume identity format otherwise the playlist should be modified to point to the local
                                // URI of the local key.
                                if ("AES-128" == method) {
                                    val urlStr = findSingleGroup(line!!, REGEX_URI)
                                    if (urlStr != null) {
                                        keyUri = resolveUrl(url, urlStr)
                                    }
                                }
                            }
                        }
                        key = true
                    } else if (line!!.startsWith("#EXT-X-MAP")) { //有init段的情况
                        //#EXT-X-MAP:URI="f236bde78dbf61add1d3547c57757321/index.ts"
                        //#EXT-X-MAP:URI="1689b4d1d6921fb5dcaa8394d058bf9c/153744F1A0.ts",BYTERANGE=750616@0
                        val urlStr = findSingleGroup(line!!, REGEX_URI)
                        if (urlStr != null) {
                            val segUrl = resolveUrl(url, urlStr)
                            val byteRange = findGroup(line!!, REGEX_ATTR_BYTERANGE)
                        }
                    }
                }
                // Cancellation while reading returns null rather than a partial playlist.
                if (cancelled) return null

                // The variants list is attached even when empty; parseUrl uses an empty list to
                // tell a media playlist from a master one.
                playlist.setSingleFile(false)
                playlist.setVariants(variants)
                return playlist
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            } finally {
                // Each close has its own try, so a failure closing the reader still lets the
                // underlying stream close.
                try {
                    br?.close()
                } catch (ignored: Exception) {
                }
                try {
                    isr?.close()
                } catch (ignored: Exception) {
                }
                try {
                    inputStream?.close()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * Applies the same line rules as parseMediaPlaylist without taking the instance lock, and also
     * builds the text of a local playlist. Tag lines are copied, KEY and MAP lines are rewritten
     * to local paths, segment URIs are replaced by file paths, and master-playlist URI lines are
     * left out. The text is written to the proxy playlist file only if parsing finishes without
     * cancellation. On any exception the method returns null, and inputStream is closed in every
     * case.
     */
    fun parseAndLocalize(
        url: String?,
        inputStream: InputStream?,
        filePath: String,
        headers: Map<String, String>? = null
    ): M3u8Playlist? {

        if (cancelled) return null
        var br: BufferedReader? = null
        var isr: InputStreamReader? = null
        val localBuilder = StringBuilder()

        try {
            /**
             *  M3u8Variant(M3u8VariantStream)
             *  对应一级列表中配置的二级列表，播放时采用的清晰度
             */
            val variants = ArrayList<M3u8Variant>()
            if (cancelled) return null
            val playlist = M3u8Playlist(url)
            var isSegmentInit = false
            var key = false
            var keyMethod: String? = null
            var keyUri: String? = null
            var keyIV: String? = null
            var line: String? = null

            isr = InputStreamReader(inputStream)
            br = BufferedReader(isr)
            var segmentIndex = 0
            // Directory, derived from filePath, that the segment lines of the local playlist point
            // into.
            val detailFilePath = PathUtils.getTsListDir(filePath)
            while (br.readLine().also { line = it } != null) {
                if (cancelled) break
                line = line!!.trim { it <= ' ' }
                if (line!!.isEmpty()) continue
                // Mutable copy of the line; the KEY and MAP branches replace it, so the rewritten
                // text, not the original, reaches localBuilder.
                var oneLine = line!!

                if (!oneLine.startsWith("#EXT")) {
                    if (cancelled) break
                    if (variants.isNotEmpty()) { //子目录
                        val variant = variants[variants.size - 1]
                        if (!isSegmentInit) {
                            variant.setUrl(resolveUrl(url, oneLine))
                        }
                    } else { //二级m3u8文件
                        val segment = M3u8Segment()
                        //设置每个.ts对应的url
                        segment.setUrl(resolveUrl(url, oneLine), segmentIndex)
                        // Segment lines in the local playlist point at detailFilePath joined with
                        // the segment's name, instead of the remote URL.
                        localBuilder.append(
                            detailFilePath + File.separator + segment.getName()
                        ).append("\n")
                        if (key) {
                            segment.setKey(keyMethod, keyUri, keyIV)
                        }
                        if (cancelled) break
                        playlist.addSegment(segment)
                        segmentIndex++
                    }
                    continue
                } else {
                    // #EXTINF and other unmatched tags pass every branch here and are copied
                    // unchanged by the append after the chain.
                    if (oneLine.startsWith("#EXT-X-I-FRAME-STREAM-INF")) { // 子级m3u8的url
                        isSegmentInit = true
                    } else if (oneLine.startsWith("#EXT-X-STREAM-INF") || isSegmentInit) { //清晰度等信息
                        /**
                         * #EXT-X-STREAM-INF: 开头表示这是清晰度信息，需要存储清晰度相关信息
                         * eg: #EXT-X-STREAM-INF:BANDWIDTH=69624,CODECS="avc1.42e00a,mp4a.40.5",RESOLUTION=72x64,FRAME-RATE=12
                         * BANDWIDTH 带宽大小
                         * RESOLUTION 分辨率
                         */
                        val variant = M3u8Variant() // 清晰度信息
                        if (oneLine.contains("BANDWIDTH=")) {
                            oneLine = oneLine.replace("#EXT-X-STREAM-INF:", "")
                            val splitVariantAttrs: Array<String> =
                                Regex(",").split(oneLine, 0).dropLastWhile { it.isEmpty() }
                                    .toTypedArray()

                            for (keyValue in splitVariantAttrs) {
                                val property =
                                    Regex("=")
                                        .split(keyValue, 0)
                                        .dropLastWhile { it.isEmpty() }
                                        .toTypedArray()
                                if (property.size > 1) {
                                    val trim = property[0].trim { it <= ' ' }
                                    val protertyValue = property[1]
                                    if (trim.equals("AVERAGE-BANDWIDTH", ignoreCase = true)) {
                                        variant.setAverageBandwidth(protertyValue.toInt())
                                    } else if (trim.equals("BANDWIDTH", ignoreCase = true)) {
                                        variant.setBandwidth(protertyValue.toInt())
                                    } else if (isSegmentInit && trim.equals("URI", ignoreCase = true)) {
                                        variant.setUrl(protertyValue)
                                    }
                                }
                            }
                        }
                        variants.add(variant)
                    } else if (oneLine.startsWith("#EXT-X-KEY")) {
                        // 如：#EXT-X-KEY:METHOD=AES-128,URI="key/WO1770.key",IV=0x00000000000000000000000000001397
                        val method = findGroup(oneLine, REGEX_METHOD)
                        keyMethod = method
                        keyUri = null
                        keyIV = null

                        // A NONE key line is copied to the local playlist unchanged.
                        if ("NONE" == method) {
                            key = true
                        } else {
                            keyIV = findGroup(oneLine, REGEX_IV)
                            val urlStr = findSingleGroup(oneLine, REGEX_URI)
                            if (urlStr != null) {
                                keyUri = resolveUrl(url, urlStr)
                            }
                            // 下载key文件到本地，并改写为本地路径
                            val keysDir = PathUtils.getKeysDir(filePath)
                            // With no keys directory, the continue skips the append below, so this
                            // key line is left out of the local playlist while later segments
                            // still get the remote key data.
                            if (keysDir == null) {
                                key = true
                                continue
                            }
                            // The file is named after the index of the next segment, so a key tag
                            // before segment 3 is stored as local_3.key; two key tags with no
                            // segment between them write the same file.
                            val keyFile = File(keysDir, "local_$segmentIndex.key")
                            var fos: FileOutputStream? = null
                            var ins: InputStream? = null
                            try {
                                if (!keyFile.exists()) {
                                    keyFile.createNewFile()
                                }
                                // If the request or the copy fails, the key line points at the
                                // resolved remote key uri.
                                val response = HttpClientUtils.requestUrl(keyUri, headers)

                                // A null response or body leaves ins null, and ins!! then throws
                                // into the catch below.
                                ins = response?.body?.byteStream()
                                val buf = ByteArray(4096)
                                var len = 0
                                fos = FileOutputStream(keyFile)
                                // Copies in 4096-byte chunks until read signals the end of the
                                // stream.
                                while (ins!!.read(buf).also { len = it } > 0) {
                                    fos.write(buf, 0, len)
                                }
                                // The rewritten tag keeps only METHOD, the local URI and the IV,
                                // so attributes such as KEYFORMAT are dropped.
                                // METHOD=AES-128,URI="key/a.key",IV=0x1F becomes METHOD=AES-128
                                // with the absolute path of local_N.key and IV=0x1F.
                                oneLine = "#EXT-X-KEY:METHOD=$method,URI=\"${keyFile.absolutePath}\"" +
                                        (if (keyIV != null) ",IV=$keyIV" else "")
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // When keyUri is null the original key line is kept unchanged.
                                keyFile.delete()
                                if (keyUri != null) {
                                    oneLine = "#EXT-X-KEY:METHOD=$method,URI=\"$keyUri\"" +
                                            (if (keyIV != null) ",IV=$keyIV" else "")
                                }
                            } finally {
                                if (fos != null) {
                                    // Both streams are closed quietly in finally, whether or not
                                    // the copy succeeded.
                                    fos.closeQuietly()
                                }
                                if (ins != null) {
                                    ins.closeQuietly()
                                }
                            }
                            // key is set after the download attempt, failed ones included, so
                            // later segments carry keyUri in either case.
                            key = true
                        }
                    } else if (oneLine.startsWith("#EXT-X-MAP")) { //有init段的情况

                        //#EXT-X-MAP:URI="f236bde78dbf61add1d3547c57757321/index.ts"
                        //#EXT-X-MAP:URI="1689b4d1d6921fb5dcaa8394d058bf9c/153744F1A0.ts",BYTERANGE=750616@0
                        val urlStr = findSingleGroup(oneLine, REGEX_URI)

                        if (urlStr != null) {
                            val segUrl = resolveUrl(url, urlStr)
                            val byteRange: String? = findGroup(oneLine, REGEX_ATTR_BYTERANGE)
                            // The init segment is added as a regular segment with the current
                            // segmentIndex, which then advances so the next media segment gets
                            // the following index.
                            val segment = M3u8Segment()
                            //设置init段对应的url
                            segment.setUrl(segUrl, segmentIndex)
                            playlist.addSegment(segment)
                            segmentIndex++
                            val mapPath = detailFilePath + File.separator + segment.getName()
                            var mapStr = "#EXT-X-MAP:URI=\"${mapPath}\""
                            if (!TextUtils.isEmpty(byteRange)) {
                                mapStr += ",BYTERANGE=\"$byteRange\""
                            }
                            oneLine = mapStr
                        }
                    }
                }
                // Every tag line that gets here, original or rewritten, goes into the local
                // playlist followed by a newline.
                localBuilder.append(oneLine)
                if (!oneLine.endsWith("\n", true)) {
                    localBuilder.append("\n")
                }
            }

            // On cancellation nothing is written and null is returned.
            if (cancelled) return null
            playlist.setSingleFile(false)
            // Next, the local text goes to the file returned by PathUtils.getProxyPlaylistFile;
            // when that returns null the write is skipped without error.
            playlist.setVariants(variants)

            // 把列表文件缓存到本地
            PathUtils.getProxyPlaylistFile(filePath)?.writeText(localBuilder.toString())

            localBuilder.clear()

            return playlist
        } catch (e: Exception) {
            // Any exception, including an I/O error while writing the local file, gives null.
            e.printStackTrace()
            return null
        } finally {
            try {
                br?.close()
            } catch (ignored: Exception) {
            }
            try {
                isr?.close()
            } catch (ignored: Exception) {
            }
            try {
                inputStream?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * 获取url中主机之后的路径
     * eg: 输入 http://abc.com/get/index.m3u8，返回 /get/index.m3u8
     */
    private fun basePath(url: String?): String {
        if (TextUtils.isEmpty(url)) {
            return ""
        }
        val rootUrl = hostRoot(url)
        return if (TextUtils.isEmpty(rootUrl)) {
            url!!
        } else url!!.substring(rootUrl.length - 1)
    }

    /**
     * 解析http协议的scheme
     * 如 http/https
     */
    private fun schemeOf(url: String?): String? {
        if (TextUtils.isEmpty(url)) {
            return ""
        }
        val index = url!!.indexOf("://")
        return if (index == -1) "" else url.substring(0, index)
    }

    /**
     * 是否已取消(无法恢复)
     */
    fun isCancelled(): Boolean {
        return cancelled
    }

    /**
     * 判断是否为M3U8格式
     */
    fun isM3u8ContentType(mimeType: String?): Boolean {
        if (!TextUtils.isEmpty(mimeType)) {
            // Suffix matching lets any prefix come before the listed types, with case ignored.
            return mimeType!!.endsWith(mimeTypeVndFull, ignoreCase = true)
                    || mimeType.endsWith(mimeTypeXMpegurl, ignoreCase = true) ||
                    mimeType.endsWith(mimeTypeVndApple, ignoreCase = true) ||
                    mimeType.endsWith(mimeTypeBroken, ignoreCase = true) ||
                    mimeType.endsWith(mimeTypeOctetStream, ignoreCase = true) ||
                    mimeType.endsWith(mimeTypeVndMixedCase, ignoreCase = true)
        }
        return false
    }

    /**
     * Returns group 1 of the first match anywhere in the string, or null when nothing matches.
     */
    fun findGroup(inputStr: String, pattern: Pattern): String? {
        val matcher = pattern.matcher(inputStr)
        return if (matcher.find()) {
            matcher.group(1)
        } else {
            null
        }
    }

    fun findSingleGroup(inputStr: String, pattern: Pattern): String? {
        val matcher = pattern.matcher(inputStr)
        // This also requires exactly one capture group in the pattern, so a two-group pattern such
        // as REGEX_METHOD always yields null here.
        return if (matcher.find() && matcher.groupCount() == 1) {
            matcher.group(1)
        } else {
            null
        }
    }

    /**
     * 开始解析URL
     * @param url           传入的M3U8播放地址
     * @param rootFilePath  本地存储根路径
     * @param tag           任务标识
     * @param headers       HTTP请求头
     */
    fun parseUrl(
        url: String,
        rootFilePath: String,
        tag: String,
        listener: ParseCallback,
        headers: Map<String, String>? = null
    ) {
        Log.e("NewVideoDownload", "$tag -> parseUrl...")
        disposable =
            Observable.create<M3u8Playlist> { emitter ->
                val cacheM3u8 = CacheM3U8Utils.loadM3u8(tag)
                // A cached playlist for this tag with at least one segment is emitted with no
                // network request; an empty cached one is ignored and the URL is fetched.
                if (cacheM3u8 != null && cacheM3u8.getSegments().isNotEmpty()) {
                    Log.e(
                        "NewVideoDownload",
                        "$tag -> 本地缓存中恢复m3u8..."
                    )
                    emitter.onNext(cacheM3u8)
                    return@create
                }
                val response = HttpClientUtils.requestUrl(url, headers)

                // A null response becomes an error, unless the chain was already disposed or
                // cancelled.
                if (response == null) {
                    if (!emitter.isDisposed && !cancelled) {
                        emitter.onError(NullPointerException())
                    }
                    return@create
                }
                // This is the URL of the request that produced the response, so after redirects
                // relative entries resolve against the final location, not the URL passed in.
                val finalUrl = response.request.url.toUrl().toString()
                // contentType() may be null, and calling toString on null gives the text null.
                // That text matches no playlist type, so the URL suffix check decides.
                val mimeType = response.body?.contentType().toString()
                Log.e("NewVideoDownload", "$tag -> contentType: $mimeType")
                // Closing the response here releases the connection when cancel happened while the
                // request was in flight.
                if (emitter.isDisposed || cancelled) {
                    response.closeQuietly()
                    return@create
                }
                val parseUrl: M3u8Playlist?
                if (!isM3u8ContentType(mimeType) && !finalUrl.endsWith("m3u8", ignoreCase = true)
                ) { // 非m3u8内容，按单个文件处理
                    // Neither the MIME type nor the final URL suffix marks a playlist, so the
                    // result is a single-file playlist for the original url. Its length is the
                    // body's contentLength, which OkHttp reports as -1 when unknown.
                    parseUrl = M3u8Playlist(url)
                    parseUrl.setSingleFile(true)
                    parseUrl.setTotalLength(response.body!!.contentLength())
                    response.closeQuietly()
                } else {
                    // parseAndLocalize reads and closes the body stream; rootFilePath decides
                    // where the local playlist, segment paths and keys go.
                    parseUrl =
                        parseAndLocalize(
                            finalUrl,
                            response.body!!.byteStream(),
                            rootFilePath,
                            headers
                        )
                }

                // A cancel during parsing makes parseAndLocalize return null, and this check keeps
                // that from being reported as an error.
                if (emitter.isDisposed || cancelled) {
                    return@create
                }
                if (parseUrl == null) {
                    emitter.onError(NullPointerException())
                } else if (!emitter.isDisposed && !cancelled) {
                    emitter.onNext(parseUrl)
                }
            }
                .subscribeOn(Schedulers.io())
                .subscribe({ playlist ->
                    if (!playlist.getVariants().isNullOrEmpty()) { // 一级列表
                        // 清晰度列表打印
                        playlist.getVariants()?.forEach { variant ->
                            Log.d(
                                "NewVideoDownload", "$tag -> 有二级列表 -> " +
                                        "bandwidth: ${variant.getBandwidth()}, " + "url: ${variant.getUrl()}..."
                            )
                        }

                        // 按带宽升序排列
                        playlist.getVariants()?.sortBy { variant -> variant.getBandwidth() }

                        // 获取最后一个url不为空的二级列表
                        val variant: M3u8Variant? = playlist.getVariants()?.last { candidate ->
                            !TextUtils.isEmpty(candidate.getUrl())
                        }
                        // No observeOn is applied, so these callbacks and the listener run on the
                        // IO thread. The variants are sorted by ascending bandwidth, so last picks
                        // the highest bandwidth that has a URL: with 800000, 1400000 and 2000000
                        // and the last URL empty, 1400000 is chosen. If no variant has a URL, last
                        // throws and RxJava delivers the failure through the error callback.
                        if (TextUtils.isEmpty(variant?.getUrl())) { // 二级url为空
                            if (cancelled) return@subscribe
                            listener.onFailure("$tag -> 二级URL为空，解析出错！")
                            return@subscribe
                        }

                        // The chosen variant is parsed by a fresh call that replaces disposable
                        // and, with the same tag, checks the cache again first.
                        if (cancelled) return@subscribe

                        // 递归解析
                        parseUrl(
                            variant!!.getUrl()!!,
                            rootFilePath,
                            tag,
                            listener,
                            headers
                        )
                    } else {
                        // A playlist without variants succeeds when it is a single file or has
                        // segments; an empty media playlist is reported as a failure.
                        if (playlist.isSingleFile() || !playlist.getSegments().isEmpty()) { // 二级列表
                            // 二级列表代表对应清晰度的视频列表
                            if (cancelled) return@subscribe
                            listener.onSuccess(playlist)
                        } else {
                            if (cancelled) return@subscribe
                            listener.onFailure("TsList为空，解析出错！")
                        }
                    }
                }, {
                    // Errors from the request, from parsing or from the success callback end here;
                    // after cancel the listener gets no call.
                    if (cancelled) return@subscribe
                    listener.onFailure("解析URL出错！")
                })
    }
}
