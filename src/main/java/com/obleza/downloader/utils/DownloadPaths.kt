/*
 * Builds the download folder layout under app-specific external storage. getExternalOblezaDir
 * yields the "Obleza" root, and the other helpers append fixed subfolder and file names to a
 * folder path the caller passes in. Most getters create missing folders and return null if
 * creation fails. The create* helpers do the same work but discard the result. Nothing here
 * deletes files.
 */
package com.obleza.downloader.utils

import android.text.TextUtils

import com.blankj.utilcode.util.FileUtils
import com.obleza.downloader.MultiDownloadManager

import java.io.File

/**
 * 下载与缓存路径管理
 * 统一管理 Obleza 下各子目录及文件路径的创建、查询。
 */
object DownloadPaths {

    const val appDirName = "Obleza"
    const val m3uDirName = "M3U"
    const val keysDirName = "Keys"
    const val proxyDirName = "Proxy"
    const val tsListDirName = "TsList"
    const val mp4DirName = "Mp4"
    const val cacheTsListDirName = "CacheTsList"

    const val localM3uFileName = "local.m3u"
    const val proxyM3u8FileName = "proxy.m3u8"
    const val finalMp4FileName = "final.mp4"
    const val cacheTsListFileName = "cache_ts_list.txt"
    const val coverFileName = "cover.jpg"

    /**
     * Returns null when there is no external Obleza dir, or when the folder cannot be created.
     */
    fun getOblezaFilePath(fileName: String): String? {
        // The name is created as a folder, so getOblezaFilePath("x") yields ".../Obleza/x" as an
        // existing directory.
        val dir = getExternalOblezaDir() ?: return null
        val file = dir + File.separator + fileName
        return if (FileUtils.createOrExistsDir(file)) file else null
    }

    /**
     * Always resolves to <Obleza dir>/CacheTsList/cache_ts_list.txt.
     */
    fun getCacheTsListFile(fileName: String): File? {
        val dir = getExternalOblezaDir() ?: return null
        val file = dir + File.separator + cacheTsListDirName + File.separator + cacheTsListFileName
        // Only checks that the file exists; unlike the other getters, this one creates nothing.
        return if (FileUtils.isFileExists(file)) File(file) else null
    }

    /**
     * A plain string join with no disk access: "d" gives "d/cover.jpg".
     */
    fun getCoverPath(filePath: String?): String? {
        if (TextUtils.isEmpty(filePath)) return null
        return filePath + File.separator + coverFileName
    }

    fun createKeysDir(filePath: String?) {
        if (filePath.isNullOrEmpty()) return
        // The result is ignored; getKeysDirPath reports whether the folder could be made.
        FileUtils.createOrExistsDir(filePath + File.separator + keysDirName)
    }

    fun getKeysDirPath(filePath: String?): String? {
        if (filePath.isNullOrEmpty()) return null
        val file = filePath + File.separator + keysDirName
        return if (FileUtils.createOrExistsDir(file)) file else null
    }

    fun createLocalM3uFile(filePath: String?) {
        if (filePath.isNullOrEmpty()) return
        // Creates the M3U folder and an empty local.m3u if they are absent. An existing file is
        // left as it is.
        FileUtils.createOrExistsFile(filePath + File.separator + m3uDirName + File.separator + localM3uFileName)
    }

    fun getLocalM3uPath(filePath: String?): String? {
        if (filePath.isNullOrEmpty()) return null
        val parent = filePath + File.separator + m3uDirName
        // Only the M3U folder is created here, so the returned local.m3u path may not exist yet.
        return if (FileUtils.createOrExistsDir(parent)) {
            parent + File.separator + localM3uFileName
        } else null
    }

    fun createProxyDir(filePath: String?) {
        if (filePath.isNullOrEmpty()) return
        FileUtils.createOrExistsDir(filePath + File.separator + proxyDirName)
    }

    fun getProxyM3u8Path(filePath: String?): String? {
        if (TextUtils.isEmpty(filePath)) return null
        val parent = filePath + File.separator + proxyDirName
        if (!FileUtils.createOrExistsDir(parent)) return null
        val path = parent + File.separator + proxyM3u8FileName
        // Unlike getLocalM3uPath and getFinalMp4Path, this also creates the file itself, so a
        // non-null result points at an existing file.
        return if (FileUtils.createOrExistsFile(path)) path else null
    }

    fun getFinalMp4Path(filePath: String?): String? {
        if (TextUtils.isEmpty(filePath)) return null
        val parent = filePath + File.separator + mp4DirName
        if (!FileUtils.createOrExistsDir(parent)) return null
        return parent + File.separator + finalMp4FileName
    }

    fun getTsListDirPath(filePath: String?): String? {
        if (TextUtils.isEmpty(filePath)) return null
        val path = filePath + File.separator + tsListDirName
        return if (FileUtils.createOrExistsDir(path)) path else null
    }

    fun buildTsFilePath(tsListDir: String?, tsFilePath: String): String {
        // Does no checks and touches no disk; it only joins the two parts with the separator.
        return tsListDir + File.separator + tsFilePath
    }

    /**
     * Needs ContextProvider.application to be set. Index 0 of getExternalFilesDirs is primary
     * storage, and later entries are removable volumes. When the SD card is chosen but only one
     * volume exists, it falls back to files.first(). Example result: ".../files/Obleza".
     */
    fun getExternalOblezaDir(): String? {
        val context = ContextProvider.application
        val files = context.getExternalFilesDirs(null)
        if (files.isEmpty()) {
            return null
        }
        var path = if (MultiDownloadManager.isDownloadSdcard) {
            // When the SD card is selected and a second volume is listed but unavailable, its
            // entry is null. The function then returns null instead of using primary storage.
            if (files.size > 1) files[1]?.absolutePath else files.first().absolutePath
        } else {
            files.first().absolutePath
        } ?: return null
        path = path + File.separator + appDirName
        return if (FileUtils.createOrExistsDir(path)) path else null
    }
}
