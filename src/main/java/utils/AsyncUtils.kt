package utils

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Runs work on the IO scheduler; results come back on the main thread.
 */
object AsyncUtils {

    /**
     * [work] returns the result (or emits through the emitter); [success] gets it, [error] gets any
     * exception thrown.
     */
    fun <T : Any> runAsync(
        work: (ObservableEmitter<*>) -> T?,
        success: (T) -> Unit,
        error: (Throwable?) -> Unit,
    ): Disposable {
        return Observable.create<T> { emitter ->
            val result = work(emitter)
            if (result != null) emitter.onNext(result)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ success(it) }, { error(it) })
    }

    /** [work] runs in the background and completes the emitter itself; errors are printed. */
    fun runInBackground(work: (ObservableEmitter<*>) -> Unit): Disposable {
        return Observable.create<Any> { work(it) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { it.printStackTrace() })
    }
}
