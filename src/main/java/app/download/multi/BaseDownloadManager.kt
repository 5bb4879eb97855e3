/*
 * Keeps an in-memory list of download tasks, writes each state change to the database and decides
 * which tasks may run under a pending cap, a running-slot cap and the Wi-Fi-only rule; subclasses
 * do the actual transfer, cancel and file removal. init restores stored tasks and then registers
 * for network callbacks. New tasks go through addTask and startNewTask and are saved as waiting,
 * then started only if the network check passes and a slot is free. Completion, error and stop
 * paths call startNextTask to pull the next waiting task. Most state changes go through
 * persistTask, which tells the callback after the write.
 */
package app.download.multi

import android.app.Application
import android.text.TextUtils
import android.util.Log
import app.download.callback.DownloadCallback
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.obleza.downloader.db.DatabaseUtils
import com.obleza.downloader.db.DownloadEntity
import com.obleza.downloader.db.room.DownloadRoomUtils
import com.obleza.downloader.db.v3.DatabaseManager
import com.obleza.downloader.db.v3.DownloadSQLiteHelper
import com.obleza.downloader.model.DownloadParams
import com.obleza.downloader.utils.DownloadPaths
import download.RxHelper

/**
 * 多任务下载管理基类：维护内存中的任务队列、任务状态以及网络变化时的处理。
 *
 * 任务状态：1 等待，2 已入队，3 开始下载，4 下载中，5 已停止，6 出错，7 已完成，8 已删除
 */
abstract class BaseDownloadManager : NetworkUtils.OnNetworkStatusChangedListener {

    companion object {
        const val TAG = "MultiDownload"
    }

    private val taskList: ArrayList<DownloadEntity> by lazy { arrayListOf() }

    protected fun getTasks(): ArrayList<DownloadEntity> = taskList

    private var callback: DownloadCallback? = null

    /**
     * Defaults to false when nothing has been stored.
     */
    fun isUseCard(): Boolean = SPUtils.getInstance().getBoolean("isUseCard", false)

    /**
     * Defaults to true, so mobile data is refused until the user turns this off.
     */
    fun isOnlyWifi(): Boolean = SPUtils.getInstance().getBoolean("isOnlyWifi", true)

    /**
     * 初始化
     */
    open fun init(application: Application) {
        DownloadRoomUtils.initRoom(application)
        DatabaseManager.initializeInstance(DownloadSQLiteHelper(application))
        // The network listener is registered inside this callback in both branches, so network
        // callbacks only act once the restored list is in place.
        DatabaseUtils.exchangeDatabase { dbList ->
            if (dbList.isEmpty()) {
                // With no stored tasks the listener is registered here before returning.
                NetworkUtils.registerNetworkStatusChangedListener(this)
                return@exchangeDatabase
            }

            // 先清空
            getTasks().clear()

            // 还原状态为等待下载
            dbList.forEach { task ->
                if (shouldRestart(task)) {
                    // Tasks in states 2, 3 or 4, or in error with retries left, are reset to
                    // waiting with a zero retry count; this is only changed in memory here, not
                    // persisted.
                    task.state = 1
                    task.retryTime = 0
                }
            }

            // 添加到内存中
            getTasks().addAll(dbList.sortedBy { it.episode }.sortedBy { it.videoId })

            // 注册网络状态监听
            NetworkUtils.registerNetworkStatusChangedListener(this)
        }
    }

    fun setCallback(callback: DownloadCallback?) {
        this.callback = callback
    }

    fun setUseCard(useCard: Boolean) {
        // The third argument makes SPUtils commit synchronously rather than apply.
        SPUtils.getInstance().put("isUseCard", useCard, true)
    }

    fun setOnlyWifi(onlyWifi: Boolean) {
        SPUtils.getInstance().put("isOnlyWifi", onlyWifi, true)
    }

    /**
     * Counts every task that is not completed, deleted or in state 0, including waiting, stopped
     * and failed ones. With a cap of 10 and nine such tasks, one more can be added.
     */
    fun canAddTask(): Boolean {
        val index = getTasks().count {
            it.state != 7 && it.state != 0 && it.state != 8
        }
        return index < DownloadParams.INSTANCE.maxDownloadStackCount
    }

    fun isQueued(url: String) = getTasks().any { it.url == url }

    /**
     * States 2, 3 and 4 occupy a running slot; hasFreeSlot, getRunningTasks and the network
     * handlers all rely on this set.
     */
    fun isActive(task: DownloadEntity): Boolean {
        return task.state == 2
                || task.state == 4
                || task.state == 3
    }

    fun hasFreeSlot(): Boolean {
        val running = getRunningCount()
        Log.e(TAG, "正在运行的任务数 -> $running")
        return running < DownloadParams.INSTANCE.maxDownloadQueueCount
    }

    fun getRunningCount(): Int {
        return getTasks().count { isActive(it) }
    }

    open fun markWaiting(task: DownloadEntity) {
        task.state = 1
        persistTask(task)
    }

    open fun markRunning(task: DownloadEntity) {
        task.state = 2
        persistTask(task)
    }

    open fun markCompleted(task: DownloadEntity) {
        task.state = 7
        persistTask(task)
        // A finished task frees a slot, so the next waiting task is pulled straight away.
        startNextTask()
    }

    /**
     * Uses the same filter as canAddTask and returns a new list, so callers can't change the queue
     * through it.
     */
    fun getPendingTasks(): ArrayList<DownloadEntity> {
        val tasks = arrayListOf<DownloadEntity>()
        getTasks().forEach {
            if (it.state != 7 && it.state != 0 && it.state != 8) {
                tasks.add(it)
            }
        }
        return tasks
    }

    abstract fun getMaxDownloadCount(): Int

    override fun onConnected(networkType: NetworkUtils.NetworkType) {
        // 有网络恢复状态
        when (networkType) {
            NetworkUtils.NetworkType.NETWORK_WIFI, NetworkUtils.NetworkType.NETWORK_ETHERNET -> {
                // Every task flagged isNetworkError is retried through startTask, which skips
                // completed, deleted and active tasks, rechecks the network and may preempt a
                // running task.
                getTasks().filter { it.isNetworkError }.forEach { startTask(it) }
            }

            NetworkUtils.NetworkType.NETWORK_5G, NetworkUtils.NetworkType.NETWORK_4G, NetworkUtils.NetworkType.NETWORK_3G, NetworkUtils.NetworkType.NETWORK_2G, NetworkUtils.NetworkType.NETWORK_UNKNOWN -> {
                if (isOnlyWifi()) {
                    // On mobile data with Wi-Fi-only on, running tasks are cancelled and put into
                    // error with the network flag, so a later Wi-Fi connection restarts them; no
                    // next task is pulled.
                    getTasks().filter { isActive(it) }.forEach {
                        cancelDownload(it.url)
                        it.state = 6
                        it.isNetworkError = true
                        it.errorMsg = "不允许流量下载！"
                        persistTask(it)
                    }
                } else {
                    getTasks().filter { it.isNetworkError }.forEach { startTask(it) }
                }
            }

            else -> {}
        }
    }

    override fun onDisconnected() {
        // Same treatment as refused mobile data: active tasks become flagged errors that
        // onConnected restarts.
        getTasks().filter { isActive(it) }.forEach {
            cancelDownload(it.url)
            it.state = 6
            it.isNetworkError = true
            it.errorMsg = "请检查您的网络链接！"
            persistTask(it)
        }
    }

    @Synchronized
    fun addTask(task: DownloadEntity) {
        // 1.不允许同一个实例多次入队
        if (isQueued(task.url)) {
            ToastUtils.showShort("任务已在下载队列中！")
            return
        }
        // Rejected tasks are only reported by toast and are never added to the list.
        if (!canAddTask()) {
            ToastUtils.showShort("已达到最大下载数量，请等待其它下载任务完成!")
            return
        }
        startNewTask(task)
    }

    fun startNewTask(task: DownloadEntity) {
        // 1.文件根目录
        val newFileDir = DownloadPaths.getOblezaFilePath(task.fileName)
        // The task isn't in the list yet, so onErrorStatus only writes state 6 for it to the
        // database.
        if (newFileDir == null || TextUtils.isEmpty(newFileDir)) {
            task.errorMsg = "文件根目录创建失败！"
            onErrorStatus(task, false)
            return
        }

        // 目标文件根目录
        task.fileDirPath = newFileDir

        // 2.标记任务创建时间
        task.createTime = System.currentTimeMillis()

        // 3.添加到任务列表中
        getTasks().add(task)

        // 4.标记为等待并保存到数据库中
        markWaiting(task)

        // 验证网络
        if (!checkNetwork(task)) return

        // 5.判断是否有空余
        val running = getRunningCount()
        Log.e(TAG, "正在运行的任务数 -> $running")
        // With no free slot the task stays waiting until startNextTask or startQueuedTasks picks
        // it up.
        if (running >= DownloadParams.INSTANCE.maxDownloadQueueCount) return

        markRunning(task)
        task.startTaskTime = System.currentTimeMillis()

        // 6.下载
        startDownload(task)
    }

    /**
     * 启动队列中的等待任务
     */
    @Synchronized
    fun startQueuedTasks() {
        if (!canStartQueue()) return

        // Candidates are waiting tasks and failed tasks with retries left; retryTime isn't
        // incremented here.
        val queued = getTasks().filter {
            it.state == 1 ||
                    (it.state == 6 && it.retryTime < DownloadParams.INSTANCE.maxRetryTimes)
        }

        if (queued.isEmpty()) return

        // Oldest createTime first.
        val sorted = queued.sortedBy { it.createTime }

        // At most the free slots are filled, oldest createTime first.
        val toStart = minOf(DownloadParams.INSTANCE.maxDownloadQueueCount - getRunningCount(), sorted.size)

        for (i in 0 until toStart) {
            val nextTask = sorted[i]
            // 直接调用startTask，里面会处理状态检查和启动
            startTask(nextTask)
        }
    }

    /**
     * 启动下一个任务
     */
    @Synchronized
    fun startNextTask() {
        if (!hasFreeSlot()) return
        // Takes the first waiting task in list order, not by createTime; stopped and failed tasks
        // are not picked.
        val nextTask = getTasks().find { it.state == 1 } ?: return

        // 直接调用startTask，里面会处理状态检查和启动
        startTask(nextTask)
    }

    /**
     * 启动指定任务
     */
    @Synchronized
    fun startTaskByUrl(url: String) {
        val task = findTask(url) ?: return
        // A manual start resets the retry count, so the task counts as retryable again for
        // startQueuedTasks and init.
        task.retryTime = 0
        startTask(task)
    }

    fun startTask(task: DownloadEntity) {
        // The task is looked up again by url so that the instance held in the list is the one
        // changed.
        val currentTask = findTask(task.url) ?: return
        // 1.已完成或已删除的任务不再下载
        if (currentTask.state == 7 || currentTask.state == 8) {
            return
        }
        // 2.检查当前任务是否在“正在下载”状态
        if (isActive(currentTask)) {
            return
        }

        // 验证网络
        if (!checkNetwork(currentTask)) return

        // 3.没有空余时，停掉最早启动的任务
        if (!hasFreeSlot()) {
            // When all slots are taken, the running task started earliest is cancelled and sent
            // back to waiting, so the task asked for still gets a slot.
            getRunningTasks().minByOrNull { it.startTaskTime }?.let {
                cancelDownload(it.url)
                markWaiting(it)
            }
        }

        // 更新状态
        currentTask.isNetworkError = false
        // Starting clears the network error flag; startTaskByUrl also clears the retry count.
        currentTask.startTaskTime = System.currentTimeMillis()
        markRunning(currentTask)
        // 4.下载
        startDownload(currentTask)
    }

    abstract fun startDownload(task: DownloadEntity)

    fun checkNetwork(task: DownloadEntity): Boolean {
        // A missing url or videoName fails and pulls the next task. The two network failures below
        // don't pull one, since it would fail the same way, and they set the flag that onConnected
        // uses.
        if (TextUtils.isEmpty(task.url) || TextUtils.isEmpty(task.videoName)) {
            Log.e(TAG, "url or videoName is null")
            task.errorMsg = "url or videoName is null!"
            onErrorStatus(task, true)
            return false
        }
        if (!NetworkUtils.isConnected()) {
            Log.e(TAG, "${task.fileName} => 没有网络，直接返回错误...")
            task.isNetworkError = true
            task.errorMsg = "请检查您的网络链接！"
            onErrorStatus(task, false)
            return false
        }
        // 检查是否允许流量下载
        if (NetworkUtils.isMobileData() && isOnlyWifi()) {
            Log.e(TAG, "${task.fileName} => 当前不允许使用流量下载...")
            task.isNetworkError = true
            task.errorMsg = "不允许流量下载！"
            onErrorStatus(task, false)
            return false
        }
        return true
    }

    open fun onErrorStatus(info: DownloadEntity?, isNextTask: Boolean = true) {
        // Completed and deleted tasks are never turned into errors. The download is cancelled
        // before state 6 is saved.
        if (info == null || info.state == 7 || info.state == 8) return
        Log.e(TAG, "${info.fileName} => onError..." + info.errorMsg)
        cancelDownload(info.url)
        info.state = 6
        persistTask(info)
        if (isNextTask)
            startNextTask()
    }

    open fun onStopStatus(url: String, isNextTask: Boolean = true) {
        val info = findTask(url) ?: return
        info.state = 5
        persistTask(info)
        if (isNextTask)
            startNextTask()
    }

    /**
     * 持久化任务
     */
    fun persistTask(d: DownloadEntity) {
        // The callback fires inside the insert-or-update completion, so listeners see the task
        // only after it is written.
        DatabaseUtils.insertOrUpdateTask(d) {
            notifyChanged(d)
        }
    }

    fun notifyChanged(d: DownloadEntity) {
        callback?.onTaskChanged(d)
    }

    /**
     * Marks the state-3 step before progress arrives.
     */
    open fun onStart2(url: String) {
        val info = findTask(url) ?: return
        info.state = 3
        Log.d(TAG, "${info.fileName} => onStart...")
        persistTask(info)
    }

    open fun updateProgress(
        url: String, speed: Long, percent: Float, contentLength: Long
    ) {
        val task = findTask(url) ?: return
        // Progress for a task that is no longer active is dropped, so a late update can't put a
        // stopped or failed task back into state 4.
        if (!isActive(task)) {
            return
        }
        task.let {
            it.speed = speed
            it.percent = percent
            it.contentLength = contentLength
            it.state = 4
        }
        persistTask(task)
    }

    /**
     * 获取所有运行中的任务
     */
    fun getRunningTasks(): List<DownloadEntity> {
        return getTasks().filter { isActive(it) }
    }

    /**
     * 查找任务
     */
    fun findTask(url: String): DownloadEntity? {
        return getTasks().find { it.url == url }
    }

    @Synchronized
    fun deleteDownload(url: String, isNextTask: Boolean = true) {
        // 删除前的扩展回调
        beforeDelete(url)
        // 停止下载
        cancelDownload(url)
        // 删除内存中的任务记录
        val task = findTask(url)
        if (task != null) {
            // The row is removed from memory first. State 8 is set only on this detached object so
            // the UI can show the removal.
            getTasks().remove(task)

            // 删除数据库中的记录、文件
            deleteFile(task)
            DatabaseUtils.deleteTask(url) {
                // 通知上层 UI 界面的改变
                task.state = 8
                notifyChanged(task)

                Log.e(TAG, "${task.videoName} => 视频已删除")

                if (isNextTask) {
                    Log.e(TAG, "准备启动下一个任务...")
                    startNextTask()
                }
            }
        } else {
            // If the url isn't in memory, the stored row is looked up instead. When one is found,
            // its file and row are removed and the second block announces it as deleted; the third
            // block only pulls the next task.
            RxHelper.requestWithFail({
                val tempTask = DatabaseUtils.getTaskByUrl(url)
                if (tempTask == null)
                    it.onComplete()
                else {
                    deleteFile(tempTask)
                    // 删除数据库中的记录、文件
                    DatabaseUtils.deleteTaskSync(url)
                    it.onNext(tempTask)
                }
            }, {
                if (it != null) {
                    it.state = 8
                    // 通知上层 UI 界面的改变
                    notifyChanged(it)

                    Log.e(TAG, "${it.videoName} => 视频已删除")

                    if (isNextTask) {
                        Log.e(TAG, "准备启动下一个任务...")
                        startNextTask()
                    }
                }
            }, {
                if (isNextTask) {
                    Log.e(TAG, "准备启动下一个任务...")
                    startNextTask()
                }
            })
        }
    }

    abstract fun deleteFile(task: DownloadEntity)

    /**
     * 可扩展回调，默认空实现
     */
    open fun beforeDelete(url: String) {}

    fun saveTask(task: DownloadEntity) {
        // Unlike persistTask, this writes without notifying the callback.
        DatabaseUtils.insertOrUpdateTask(task) {}
    }

    @Synchronized
    fun stopAll() {
        // Passing false stops each task without starting waiting ones in its place.
        getRunningTasks().forEach { task ->
            stopDownload(task.url, false)
        }
    }

    /**
     * 停止下载
     */
    @Synchronized
    fun stopDownload(url: String, isNextTask: Boolean = true) {
        // 1.先取消下载
        cancelDownload(url)
        // 2.更新状态为停止
        onStopStatus(url, isNextTask)
    }

    abstract fun cancelDownload(url: String)

    /**
     * True while any task is waiting, running, stopped or failed, using the same filter as
     * getPendingTasks.
     */
    fun hasActiveTasks(): Boolean {
        return getTasks().any {
            it.state != 7 && it.state != 8 &&
                    it.state != 0
        }
    }

    /**
     * Same network rules as checkNetwork, but it only answers and changes no task state.
     */
    fun canStartQueue(): Boolean {
        // 1.无网络状态，不允许下载
        if (!NetworkUtils.isConnected()) return false
        // 2.不允许流量下载
        if (NetworkUtils.isMobileData() && isOnlyWifi()) return false
        // 3.暂无可等待下载队列
        if (getTasks().isEmpty()) return false
        // 4.有空余位置吗？
        if (!hasFreeSlot()) {
            Log.e(TAG, "下载队列达到极限，无法进行新的下载")
            return false
        }
        return true
    }

    fun shouldRestart(it: DownloadEntity): Boolean {
        // Decides in init which stored tasks go back to waiting: interrupted active ones, or
        // failed ones with retryTime below maxRetryTimes.
        return isActive(it) || (it.state == 6 && it.retryTime < DownloadParams.INSTANCE.maxRetryTimes)
    }
}
