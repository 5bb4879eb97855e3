/*
 * Wraps RxJava timers and background work so that callers only pass plain lambdas: the waiting or
 * the work runs off the main thread, and results are delivered on the Android main thread. Each
 * method returns the Disposable, and the caller disposes it to cancel a delivery that is still
 * pending. The timer-based methods send any error to success with 0, so the success lambda cannot
 * tell an error from a normal tick.
 */
package app.tools

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object RxTimerHelper {

    /** Runs [success] once on the main thread after [delay] ms. */
    fun timer(delay: Long, success: (Long) -> Unit): Disposable = subscribeTimer(delay, success)

    /**
     * @param delay      延时任务时间长
     * @param success    任务
     * 创建一个倒计时,在sucess中执行倒计时结束任务
     */
    fun subscribeTimer(delay: Long, success: (Long) -> Unit): Disposable {
        // Flowable.timer emits a single 0L after the delay and then completes.
        return Flowable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success(it) }, { success(0) })
    }

    fun subscribeTimerWithExc(delay: Long, exc: (Long) -> Unit, success: (Long) -> Unit): Disposable {
        return Flowable.timer(delay, TimeUnit.MILLISECONDS)
                .doOnNext { exc(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success(it) }, { success(0) })
    }

    /**
     *Function 创建一个按照收入的callback执行异步
     */
    fun <T> subscribeCallback(callback: (ObservableEmitter<T>) -> T?): Disposable {
        return subscribeCallbackFull(callback, {}, {})
    }

    fun <T> subscribeCallbackSuccess(callback: (ObservableEmitter<T>) -> T?, success: (T) -> Unit): Disposable {
        return subscribeCallbackFull(callback, success, {})
    }

    fun <T> subscribeCallbackFull(callback: (ObservableEmitter<T>) -> T?, success: (T) -> Unit, fail: (Throwable) -> Unit): Disposable {

        return Observable.create<T> {
            // The callback runs on an io thread and may also emit through the emitter itself; a
            // non-null return value is emitted once, while null completes the stream and success
            // is not called.
            val t = callback(it)
            t?.apply { it.onNext(this) } ?: it.onComplete()
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success(it) }, { fail(it) })
    }

    //从start开始发射count个值，首次延时initialDelay，之后每隔period发射一次
    fun subscribePeriodic(start: Long, count: Long, initialDelay: Long, period: Long, success: (Long) -> Unit): Disposable {
        // For example, start 5, count 3, initialDelay 100 and period 50 deliver 5 at 100 ms, 6 at
        // 150 ms and 7 at 200 ms.
        return Flowable.intervalRange(start, count, initialDelay, period, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success(it) }, { success(0) })
    }

    fun subscribeInterval(initialDelay: Long, success: (Long) -> Unit): Disposable {
        // Despite the name, this emits once after initialDelay, exactly like subscribeTimer.
        return Flowable.timer(initialDelay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success(it) }, { success(0) })
    }

    fun subscribeIntervalWithExc(initialDelay: Long, exc: (Long) -> Unit, success: (Long) -> Unit): Disposable {
        return Flowable.timer(initialDelay, TimeUnit.MILLISECONDS)
                .doOnNext { exc(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success(it) }, { success(0) })
    }
}
