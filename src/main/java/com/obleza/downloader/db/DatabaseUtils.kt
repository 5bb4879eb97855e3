/*
 * Wraps DatabaseManager task storage. Inserts and deletes go through
 * download.RxHelper.requestWithFail and then call a completion callback, while reads and
 * deleteTaskSync run directly on the caller's thread. exchangeDatabase is the load path: it copies
 * rows from the Room table into DatabaseManager once, reads every task, deletes download files in
 * the external directory that match no task, and hands back the tasks whose state is not 7 or 8.
 * Every DatabaseManager access is null-safe, so a missing instance turns a write into a no-op and
 * makes a read return null.
 */
package com.obleza.downloader.db

import androidx.lifecycle.ViewModel
import android.annotation.SuppressLint
import android.util.Log
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SPUtils
import com.obleza.downloader.db.room.DownloadRoomUtils
import com.obleza.downloader.db.v3.DatabaseManager
import com.obleza.downloader.utils.DownloadPaths
import java.io.File

/**
 * A single shared instance that holds no state apart from TAG.
 */
object DatabaseUtils : ViewModel() {

    const val TAG = "NewDB"

    @SuppressLint("CheckResult")
    fun insertOrUpdateTask(entity: DownloadEntity, complete: () -> Unit) {
        download.RxHelper.requestWithFail<Int>(
            observableOnSubscribe = {
                DatabaseManager.getInstance()?.insert(entity)
                it.onNext(1)
            },
            ok = {
                complete.invoke()
            },
            fail = {
                complete.invoke()
            }
        )
    }

    @SuppressLint("CheckResult")
    fun deleteTask(url: String, complete: () -> Unit) {
        download.RxHelper.requestWithFail<Int>(
            observableOnSubscribe = {
                DatabaseManager.getInstance()?.delete(url)
                it.onNext(1)
            },
            ok = {
                complete.invoke()
            },
            fail = {
                complete.invoke()
            }
        )
    }

    /**
     * Blocks the calling thread until the delete returns.
     */
    fun deleteTaskSync(url: String) {
        DatabaseManager.getInstance()?.delete(url)
    }

    /**
     * 获取到任务
     */
    fun getTask(selection: String, selectionArgs: Array<String>): DownloadEntity? {
        return DatabaseManager.getInstance()?.getTask(selection, selectionArgs)
    }

    /**
     * 获取到任务
     */
    fun getTaskByUrl(videoUrl: String): DownloadEntity? {
        // Binds videoUrl to the "url=?" placeholder, so a URL of "a" looks up the row whose url
        // equals "a".
        return DatabaseManager.getInstance()?.getTask("url=?", arrayOf(videoUrl))
    }

    fun getTasks(selection: String?, selectionArgs: Array<String>?): ArrayList<DownloadEntity>? {
        return DatabaseManager.getInstance()?.getTasks(selection, selectionArgs)
    }

    @SuppressLint("CheckResult")
    fun exchangeDatabase(complete: (list: ArrayList<DownloadEntity>) -> Unit) {
        // Copies the old Room table into the new store once, guarded by the "isExchangeDBV14"
        // flag. The flag is set only after the copy finishes and is never reset here.
        download.RxHelper.requestWithFail<List<DownloadEntity>>(
            observableOnSubscribe = {
                if (!SPUtils.getInstance().getBoolean("isExchangeDBV14", false)) {
                    Log.d(TAG, "没有交换过数据表，准备进行数据交换...")
                    val newDb = DatabaseManager.getInstance()
                    if (newDb == null) {
                        // This error fires before the flag is set, so the next call tries the copy
                        // again, and complete receives an empty list.
                        it.onError(NullPointerException())
                        return@requestWithFail
                    }
                    val dao = DownloadRoomUtils.getInstance().downloadDao()
                    val allTasks = dao.allTasks
                    Log.d(TAG, "取出所有旧表的数据...")
                    if (allTasks != null) {
                        for (newTask in allTasks) {
                            Log.d(TAG, "旧表 -> ${newTask.fileName} -> 准备插入新表")
                            newDb.insert(newTask)
                        }
                    }
                    // 删除旧表数据
                    Log.d(TAG, "数据交换完成，删除旧表...")
                    // The old rows are cleared before the flag is written; if the process dies
                    // between these two steps, the next run copies an empty table and then sets
                    // the flag.
                    dao.deleteAll()
                    SPUtils.getInstance().put("isExchangeDBV14", true)
                }
                val allNewTasks = DatabaseManager.getInstance()?.allTasksWithM3U8
                if (allNewTasks == null) {
                    it.onError(NullPointerException())
                    return@requestWithFail
                }
                // 处理与列表不对应的下载文件
                dealWithErrorDownloadFile(allNewTasks)
                val list: MutableList<DownloadEntity> = ArrayList()
                for (newTask in allNewTasks) {
                    // 状态为 7 或 8 的任务不放入任务列表
                    if (newTask.state != 7 && newTask.state != 8) list.add(newTask)
                }
                it.onNext(list)
            },
            ok = {
                if (it == null || it.isEmpty()) complete.invoke(ArrayList())
                else complete.invoke(ArrayList(it))
            },
            fail = {
                complete.invoke(ArrayList())
            }
        )
    }

    /**
     * Removes entries in the external download directory whose names match no task in list.
     */
    private fun dealWithErrorDownloadFile(list: ArrayList<DownloadEntity>?) {
        Log.e(TAG, "处理与表失联的下载文件")
        // Returns without changes when there is no external directory path.
        val dir = DownloadPaths.getExternalOblezaDir() ?: return
        val fileDir = File(dir)
        if (!fileDir.exists()) return
        if (!fileDir.isDirectory) {
            FileUtils.deleteAllInDir(fileDir)
            return
        }
        // An empty task list also reaches this branch, so every file in the directory is
        // deleted.
        if (list == null || list.isEmpty()) {
            FileUtils.deleteAllInDir(fileDir)
            return
        }
        val files = fileDir.listFiles()
        val fileSum = files?.size ?: 0
        var file: File?
        for (index in fileSum - 1 downTo 0) {
            file = fileDir.listFiles()?.get(index)
            val fileName = file?.name
            Log.e(TAG, "当前文件名称 -> $fileName")
            var ret = false
            for (entity in list) {
                // For example, videoName "Show", videoId 10, sourceId 3 and episode 2 give
                // "Show_3_2" for the old form and "Show_10_3_2" for the new form, and a file that
                // matches either name is kept.
                val fileNameOld = "${entity.videoName}_${entity.sourceId}_${entity.episode}"
                val fileNameNew =
                    "${entity.videoName}_${entity.videoId}_${entity.sourceId}_${entity.episode}"
                Log.e(TAG, "表中文件名称Old -> $fileNameOld")
                Log.e(TAG, "表中文件名称New -> $fileNameNew")
                if (fileName == fileNameNew || fileName == fileNameOld) {
                    ret = true
                }
            }
            Log.e(TAG, "是否与表关联 -> $ret")
            if (!ret) {
                // 表中没有文件名称，则删除文件
                FileUtils.deleteAllInDir(file)
                file?.delete()
                Log.e(TAG, "$fileName 文件与表失联，删除文件")
            }
        }
    }


}
