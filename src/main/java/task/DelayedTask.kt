package task

import io.reactivex.disposables.Disposable

/**
 * The handle of a timer started with RxTimerHelper (an Rx [Disposable]).
 */
typealias DelayedTask = Disposable

/** True once the timer has fired its last value or was cancelled. */
fun DelayedTask.isFinished(): Boolean = isDisposed
