/*
 * Lays out, creates and deletes download folders under the app's external files directory named
 * ROOT_DIR_NAME. getExternalStorageDir chooses one storage volume, and getTagDir and
 * getTxDownloadDir build named folders beneath it. getTaskDir nests a videoName folder and then an
 * episodeName folder under a given parent. The cover, keys, final video and proxy playlist helpers
 * take a task root path, create whatever is missing, and return null for an empty path or any
 * exception. The delete functions remove either a task folder (plus an emptied parent, then
 * calling CacheM3U8Utils.removeM3u8), the TXDownload tree, or the root folder on every volume.
 */
package app.download.utils

import android.text.TextUtils
import android.util.Log
import com.obleza.downloader.utils.ContextProvider
import com.obleza.download.WBDownloadUtils
import com.obleza.download.db.DownloadEntity
import java.io.File
import java.io.FileNotFoundException

object PathUtils {
    /** 外部文件根目录名称。 */
    const val ROOT_DIR_NAME = "Obleza"

    /** TsList 子目录名。 */
    const val TS_LIST_DIR_NAME = "TsList"

    /** Keys 子目录名：主密钥目录。 */
    const val KEYS_DIR_NAME = "Keys"

    /** Proxy 子目录名：代理 M3U8 所在目录。 */
    const val PROXY_DIR_NAME = "Proxy"

    /** 代理 m3u8 文件名。 */
    const val PROXY_PLAYLIST_NAME = "proxy.m3u8"

    /** 最终视频文件名。 */
    const val FINAL_VIDEO_NAME = "final.mp4"

    /** 封面图文件名。 */
    const val COVER_IMAGE_NAME = "coverImage.jpg"

    /** TX 下载子目录名。 */
    const val TX_DOWNLOAD_DIR = "TXDownload"

    /** Media3 目录名。 */
    const val MEDIA3_DIR = "Media3"

    /**
     * 获取任务目录：在 parent 下按任务实体的两级目录名依次创建。
     */
    fun getTaskDir(parent: File,taskEntity: DownloadEntity): String {
        // The result is parent/videoName/episodeName. The path is returned whether or not
        // mkdirs succeeded.
        val folder = File(parent, taskEntity.videoName ?: "")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val subFolder = File(folder, taskEntity.episodeName ?: "")
        if (!subFolder.exists()) {
            subFolder.mkdirs()
        }
        // For parent /sd/Obleza, videoName A and episodeName E1, the result is /sd/Obleza/A/E1.
        return subFolder.absolutePath
    }


    /**
     * 获取子目录（不存在时创建）
     */
    fun getSubDir(parent: File, subDirName: String): String {
        val folder = File(parent, subDirName)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        // As in getTaskDir, the path is returned even if mkdirs fails, so the folder may not
        // exist.
        return folder.absolutePath
    }
    /**
     * 删除所有下载的文件
     */
    fun deleteAllDownloads() {
        // getExternalFilesDirs returns one entry per shared storage volume, with null for an
        // unmounted one. The loop deletes the root folder on each volume, unlike
        // getExternalStorageDir, which picks only one.
        val dirs = ContextProvider.getContext().getExternalFilesDirs(ROOT_DIR_NAME)

        if (dirs != null) {
            for (dir in dirs) {
                // The log line is written once for each volume where deleteRecursively returns true.
                if (dir != null && dir.deleteRecursively()) {
                    Log.e("DELETE_ALL", "全文文件删除成功！")
                }
            }
        }
    }
    /**
     * 删除所有TX下载的文件
     */
    fun deleteTxDownloads() {
        // getTxDownloadDir goes through getSubDir, which creates the TXDownload folder if it is
        // missing, so the exists check below is normally true.
        val txDownload = getTxDownloadDir()
        if (!TextUtils.isEmpty(txDownload)) {
            val root = File(txDownload!!)
            if (root.exists()) {
                Log.d("DELETE_FILE", "删除所有TX下载文件...")
                root.deleteRecursively()
            }
        }
    }

    /**
     * 删除该任务相关文件
     */
    fun deleteTaskFiles(task: DownloadEntity) {
        // 删除任务文件，若其上级目录已空则一并删除
        if (!TextUtils.isEmpty(task.filePath)) {
            val downloadDir = File(task.filePath!!)
            if (downloadDir.exists()) {
                Log.d("DELETE_FILE", "删除 ${task.filePath} 文件...")
                // deleteRecursively removes a single file or a whole folder tree. Its result is
                // ignored, so a partial delete goes unreported.
                downloadDir.deleteRecursively()
            }
            // The parent is deleted only when listFiles returns null or an empty array.
            // listFiles returns null when the parent is missing or is not a directory.
            val downloadRootDir = downloadDir.parentFile
            val childFiles = downloadRootDir?.listFiles()
            // For filePath /sd/Obleza/A/E1, if E1 was A's last child, A is now empty and is
            // removed as well.
            if (childFiles == null || childFiles.size == 0) {
                Log.d("DELETE_FILE", "删除 Lumora 文件目录...")
                downloadRootDir?.let {
                    it.deleteRecursively()
                }
            }
        }
        // This runs with the task's downloadTag whether or not filePath was set.
        CacheM3U8Utils.removeM3u8(task.downloadTag)
    }

    /**
     * 获取封面图文件
     * 目录或文件不存在时先创建。
     */
    fun getCoverImageFile(downloadTxVideoRootPath: String?): File? {
        try {
            // The results of mkdirs and createNewFile are not checked. If the folder could not be
            // made, createNewFile throws IOException, which is caught below and gives null.
            if (TextUtils.isEmpty(downloadTxVideoRootPath)) return null
            val downloadVideoRootDir = File(downloadTxVideoRootPath!!)
            if (!downloadVideoRootDir.exists()) {
                downloadVideoRootDir.mkdirs()
            }
            val coverImage = File(downloadVideoRootDir, COVER_IMAGE_NAME)
            if (!coverImage.exists()) {
                coverImage.createNewFile()
            }
            return coverImage
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 获取主秘钥文件夹
     * 目录不存在时先创建。
     */
    fun getKeysDir(downloadTxVideoRootPath: String?): File? {
        try {
            if (TextUtils.isEmpty(downloadTxVideoRootPath)) return null
            val downloadVideoRootDir = File(downloadTxVideoRootPath!!)
            if (!downloadVideoRootDir.exists()) {
                downloadVideoRootDir.mkdirs()
            }
            // keysDir is built from the path string, which names the same folder as
            // downloadVideoRootDir/Keys.
            val keysDir = File(downloadTxVideoRootPath, KEYS_DIR_NAME)
            if (!keysDir.exists()) {
                keysDir.mkdirs()
            }
            return keysDir
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /** 获取 Media3 目录路径。 */
    fun getMedia3Dir(): String {
        // Only composes the path. The Media3 folder itself is not created here, though
        // getExternalStorageDir creates the root.
        val externalStorageDir = getExternalStorageDir()
        val path = externalStorageDir?.absolutePath + File.separator +
                MEDIA3_DIR
        return path
    }

    /**
     * 获取最终视频文件
     * 目录或文件不存在时先创建。
     */
    fun getFinalVideoFile(downloadTxVideoRootPath: String?): File? {
        try {
            if (TextUtils.isEmpty(downloadTxVideoRootPath)) return null
            val downloadVideoRootDir = File(downloadTxVideoRootPath!!)
            if (!downloadVideoRootDir.exists()) {
                downloadVideoRootDir.mkdirs()
            }
            val videoFile = File(downloadTxVideoRootPath, FINAL_VIDEO_NAME)
            if (!videoFile.exists()) {
                // createNewFile returns false without throwing only when the file exists, so a
                // non-null result names an existing, possibly empty, file.
                videoFile.createNewFile()
            }
            return videoFile
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 获取本地代理M3U8文件
     * 目录或文件不存在时先创建。
     */
    fun getProxyPlaylistFile(downloadVodRootPath: String?): File? {
        try {
            if (TextUtils.isEmpty(downloadVodRootPath)) return null
            val dir = File(downloadVodRootPath!!)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val proxyDir = File(downloadVodRootPath, PROXY_DIR_NAME)
            if (!proxyDir.exists()) {
                proxyDir.mkdirs()
            }
            // The result is root/Proxy/proxy.m3u8, for example /sd/Obleza/X/Proxy/proxy.m3u8.
            val m3u8File = File(proxyDir, PROXY_PLAYLIST_NAME)
            if (!m3u8File.exists()) {
                m3u8File.createNewFile()
            }
            return m3u8File
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 获取外部存储文件夹
     */
    fun getExternalStorageDir(): File? {
        val dirs = ContextProvider.getContext().getExternalFilesDirs(ROOT_DIR_NAME)
        val downloadRoot: File
        // With auto-resume on and more than one volume, index 1 is used, which is the first
        // secondary volume after the primary. Otherwise the choice is the first volume.
        if (WBDownloadUtils.isAutoResume) {
            if ((dirs?.size ?: 0) <= 1) {
                // firstOrNull gives null for an empty array or an unavailable first volume, and
                // then no directory is returned.
                downloadRoot = dirs!!.firstOrNull() ?: return null
                if (!downloadRoot.exists()) {
                    downloadRoot.mkdirs()
                }
            } else {
                downloadRoot = dirs[1] ?: return null
                if (!downloadRoot.exists()) {
                    downloadRoot.mkdirs()
                }
            }
        } else {
            downloadRoot = dirs!!.firstOrNull() ?: return null
            if (!downloadRoot.exists()) {
                downloadRoot.mkdirs()
            }
        }
        // Every branch creates the chosen folder if it is missing before returning it.
        return downloadRoot
    }

    fun getTagDir(tag: String): String? {
        // Null when no volume folder is available; otherwise the tag folder is created under it if
        // missing.
        val parentDir = getExternalStorageDir() ?: return null
        return getSubDir(parentDir, tag)
    }

    // TXDownload目录
    fun getTxDownloadDir(): String? {
        // For a root of /sd/Obleza this yields /sd/Obleza/TXDownload.
        return getTagDir(TX_DOWNLOAD_DIR)
    }

    // TsList目录
    fun getTsListDir(taskSaveDir: String?): String {
        // Only composes the path without creating anything, so /sd/Obleza/A/E1 yields
        // /sd/Obleza/A/E1/TsList.
        val dirPath = taskSaveDir + java.io.File.separator + TS_LIST_DIR_NAME
        return dirPath
    }

}
