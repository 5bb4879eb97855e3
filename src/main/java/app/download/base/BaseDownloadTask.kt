package app.download.base

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Base of the download runnables: a thread pool (one thread for a single download, several for a
 * segmented one), the byte counters, a cancel flag and a monitor that reports progress once a
 * second.
 *
 * progress holds the bytes received since the last report; downloaded the bytes so far. Both are
 * set, not added to, by addProgress/addDownloaded.
 */
abstract class BaseDownloadTask(private val isSingle: Boolean) {

    private val executorLazy = lazy {
        val threads = if (isSingle) 1 else 3
        ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS, LinkedBlockingQueue())
    }
    private val progress = AtomicLong(0)
    private val downloaded = AtomicLong(0)
    private val cancelled = AtomicBoolean(false)

    /** Delay before the monitor's first report; 0 means the runnable reports each read itself. */
    @Volatile
    private var delay = 0L
    private var monitor: ScheduledExecutorService? = null
    private var monitorFuture: ScheduledFuture<*>? = null

    /** Starts the download; fileSize is the known total, or 0. */
    abstract fun startTask(fileSize: Long)

    /** Called by the monitor: reports the progress to the listener. */
    abstract fun reportProgress()

    fun getExecutor(): ThreadPoolExecutor = executorLazy.value

    fun getProgress(): Long = progress.get()

    fun getDownloaded(): Long = downloaded.get()

    fun addProgress(value: Long) {
        progress.set(value)
    }

    fun addDownloaded(value: Long) {
        downloaded.set(value)
    }

    fun setCancelled(value: Boolean) {
        cancelled.set(value)
    }

    fun isCancelled(): Boolean = cancelled.get()

    fun setDelay(value: Long) {
        delay = value
    }

    /** Non-zero while the monitor reports progress, so reads only accumulate it. */
    fun getPendingProgress(): Long = delay

    fun reset() {
        progress.set(0)
        downloaded.set(0)
    }

    @Synchronized
    fun startMonitoring() {
        stopMonitoring()
        val service = Executors.newSingleThreadScheduledExecutor()
        monitor = service
        monitorFuture = service.scheduleWithFixedDelay({
            if (!isCancelled()) reportProgress()
        }, delay, 1000L, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun stopMonitoring() {
        monitorFuture?.cancel(false)
        monitorFuture = null
        monitor?.shutdown()
        monitor = null
    }

    /** Ends the task: the monitor stops and the pool takes no new work. */
    fun finishTask() {
        stopMonitoring()
        if (executorLazy.isInitialized()) executorLazy.value.shutdown()
    }

    /** Cancels the task: running reads stop at their next chunk and queued work is dropped. */
    fun cancelTask() {
        setCancelled(true)
        stopMonitoring()
        if (executorLazy.isInitialized()) executorLazy.value.shutdownNow()
    }
}
