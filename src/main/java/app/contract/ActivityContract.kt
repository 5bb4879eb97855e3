/*
 * Subclasses map an input to a launch Intent, and a result code plus the returned Intent to an
 * output.
 */
package app.contract

import android.content.Context
import android.content.Intent

abstract class ActivityContract<I, O> {

    class ValueHolder<T>(val value: T)

    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    open fun getSynchronousResult(context: Context, input: I): ValueHolder<O>? = null
}
