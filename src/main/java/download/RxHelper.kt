/*
 * Wraps RxJava 2 sources so that work is subscribed on the io scheduler and results are observed
 * on the Android main thread. Each helper returns the Disposable the caller uses to cancel. The
 * request variants all reduce to requestWithFail, defaulting success to a no-op and failure to
 * printing the stack trace. The timer helpers print errors the same way.
 */
package download

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * RXjava+RxAndroid
 */
object RxHelper {

    fun timer(delayMillis: Long, success: (Long) -> Unit): Disposable {
        return Flowable.timer(delayMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ success(it) }, { it?.printStackTrace() })
    }


    fun <T> request(callback: (ObservableEmitter<T>) -> Unit): Disposable {
        return requestWithFail(callback, {}, { it?.printStackTrace() })
    }


    fun <T> requestWithSuccess(callback: (ObservableEmitter<T>) -> Unit, success: (T?) -> Unit
    ): Disposable {
        return requestWithFail(callback, success, { it?.printStackTrace() })
    }


    /**
     * 请求数据
     */
    fun <T> requestWithFail(observableOnSubscribe: (ObservableEmitter<T>) -> Unit,
                            ok: (T?) -> Unit,
                            fail: (Throwable?) -> Unit): Disposable {
        // The callback must itself call onNext, onComplete or onError on the emitter. An exception
        // thrown inside it reaches fail.
        return Observable.create<T> { observableOnSubscribe(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ ok(it) }, { fail(it) })
    }


    fun interval(
        start: Long, count: Long,
        delayTime: Long, intervalTime: Long,
        success: (Long) -> Unit): Disposable {
        // Emits start through start + count - 1. For example, start 1, count 3, delayTime 0 and
        // intervalTime 1000 give 1, 2 and 3 at 0, 1 and 2 seconds.
        return Flowable.intervalRange(start, count, delayTime, intervalTime, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ success(it) }, { it?.printStackTrace() })
    }

    fun delay(delayMillis: Long, success: (Long) -> Unit): Disposable {
        return Flowable.timer(delayMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ success(it) }, { it?.printStackTrace() })
    }


    fun delayWithError(
        delayMillis: Long,
        exc: (Long) -> Unit,
        success: (Long) -> Unit
    ): Disposable {
        // exc runs in doOnNext before the hop to the main thread. If it throws, success is skipped
        // and the error is printed.
        return Flowable.timer(delayMillis, TimeUnit.MILLISECONDS)
            .doOnNext { exc(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ success(it) }, { it?.printStackTrace() })
    }

}
