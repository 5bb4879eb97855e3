/*
 * Runs a block on ThreadUtils' single-thread executor and hands its value to a success callback or
 * its throwable to an error callback. The shorter runAsync overloads fill in the missing callbacks
 * with no-op objects. All of them funnel into the three-argument form, which wraps everything in
 * an AsyncTask.
 */
package download

import com.blankj.utilcode.util.ThreadUtils

object AsyncRunner {

    private object IgnoreResult : (Any?) -> Unit {

        override fun invoke(data: Any?) = Unit

    }


    private object NoopThrowableHandler : (Throwable?) -> Unit {

        override fun invoke(data: Throwable?) = Unit

    }


    private object NoopErrorHandler : (Throwable?) -> Unit {

        override fun invoke(data: Throwable?) = Unit

    }

    /**
     * Adapts the three lambdas to a ThreadUtils.Task. onCancel does nothing, so a cancelled task
     * calls neither callback.
     */
    private class AsyncTask<T>(val async : () -> T,
                               private val error: (Throwable?) -> Unit,
                               private val success: (T) -> Unit)
        : ThreadUtils.Task<T>(){

        override fun doInBackground(): T {
            return async.invoke()
        }

        override fun onSuccess(result: T) {
            success.invoke(result)
        }


        override fun onCancel() {

        }


        override fun onFail(t: Throwable?) {
            error.invoke(t)
        }

    }


    fun <T> runAsync(async: () -> T) {
        runAsync(async, IgnoreResult, NoopErrorHandler)
    }


    fun <T> runAsync(async: () -> T, success: (T) -> Unit) {
        runAsync(async, success, NoopThrowableHandler)
    }


    fun <T> runAsync(async: () -> T, success: (T) -> Unit, error: (Throwable?) -> Unit) {
        ThreadUtils.executeBySingle(AsyncTask(async, error, success))
    }

}
