/*
 * Wraps RxJava so that a block runs on the IO scheduler and its result, or a timer tick, reaches
 * callbacks on the Android main thread. Every method returns the Disposable, and disposing it
 * stops the callback.
 */
package app.download.utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import android.util.Log
import java.util.concurrent.TimeUnit

object RxJavaUtils {

    /**
     * 异步调用，并在主线程回调 onSuccess
     */
    fun <T : Any> runAsync(exec: () -> T?): Disposable {
        // Both callbacks are empty, so the result is discarded and only the side effects of exec
        // matter.
        return subscribeAsync(exec, { }) { }
    }

    /**
     * 异步调用，并在主线程回调 onSuccess
     */
    fun <T : Any> runAsyncSuccess(exec: () -> T?, success: (T) -> Unit): Disposable {
        return subscribeAsync(exec, success) { }
    }

    /**
     * 异步调用，并在主线程回调 onSuccess
     */
    fun <T : Any> subscribeAsync(exec: () -> T?, success: (T) -> Unit, fail: () -> Unit): Disposable {
        return Observable.create<T> { e ->
            val o = exec.invoke()
            if (o == null) {
                // A null result becomes an error, so fail runs instead of success. An exception
                // thrown by exec also ends in fail.
                e.onError(NullPointerException())
            } else {
                e.onNext(o)
                e.onComplete()
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ success.invoke(it) }, { fail.invoke() }, {
                Log.e("RxJavaUtils", "doAsync 执行完成....")
            })
    }

    /**
     * 延时线程执行
     */
    fun runDelayed(delayed: Long, success: (Long) -> Unit): Disposable {
        // timer emits the single value 0L once the delay in milliseconds passes, so success always
        // receives 0L.
        return Flowable.timer(delayed, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it -> success.invoke(it) }, { it -> it?.printStackTrace() })
    }

}
